package finance.yimi.com.finance.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import finance.yimi.com.finance.AppConfig;
import finance.yimi.com.finance.config.AppConstants;

import net.tsz.afinal.FinalDb;

/**
 * 应用唯一的 FinalDb (数据库 AppConstants.DB_NAME)
 */
public class DBUtils {

    /**
     * The app version whose region data the database holds.
     */
    private static final String KEY_DB_VERSION = "db_version_code";

    private static DBUtils instance = null;

    private DBUtils() {
    }

    public static synchronized DBUtils getInstance() {
        if (instance == null) {
            instance = new DBUtils();
        }
        return instance;
    }

    public FinalDb getFinalDb(Context context) {
        return FinalDb.create(context.getApplicationContext(), AppConstants.DB_NAME);
    }

    /**
     * 版本更新后重建地区表: after an install or update the region tables are dropped, so that
     * SplashActivity seeds them again from this version's province data, and the area sync mark is
     * forgotten, so that the sync starts again from the mark that data belongs to.
     */
    public void checkUpdate(Context context) {
        SettingsStore settings = SettingsStore.getInstance(context);
        if (settings.getInt(KEY_DB_VERSION, 0) == AppConfig.VERSION_CODE) {
            return;
        }
        SQLiteDatabase db = getFinalDb(context).getSQLiteDatabase();
        db.execSQL("DROP TABLE IF EXISTS hat_province");
        db.execSQL("DROP TABLE IF EXISTS hat_city");
        db.execSQL("DROP TABLE IF EXISTS hat_area");
        settings.remove(AppConstants.KEY_AREA_INFO_MARK);
        settings.putInt(KEY_DB_VERSION, AppConfig.VERSION_CODE);
    }
}
