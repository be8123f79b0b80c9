package finance.yimi.com.finance.province;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The seed SplashActivity writes into a fresh database: the city picker lists a province's cities by
 * father = provinceID, and the 金坛区 check decides whether AreaData.addAreaList runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionSeedTest {

    private static long count(SQLiteDatabase db, String sql) {
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void everyProvinceHasItsCitiesAndTheAreaSeedHoldsJintan() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table hat_province (id INTEGER PRIMARY KEY AUTOINCREMENT, provinceID TEXT, province TEXT)");
        db.execSQL("create table hat_city (id INTEGER PRIMARY KEY AUTOINCREMENT, cityID TEXT, city TEXT, father TEXT)");
        db.execSQL("create table hat_area (id INTEGER PRIMARY KEY AUTOINCREMENT, areaID TEXT, area TEXT, father TEXT)");
        db.beginTransaction();
        AreaData.initAreaList(db);
        CityData.initCityList(db);
        ProvinceData.initProvinceList(db);
        db.setTransactionSuccessful();
        db.endTransaction();

        assertEquals(0, count(db, "select count(*) from hat_province p where not exists"
                + " (select 1 from hat_city c where c.father = p.provinceID)"));
        assertEquals(0, count(db, "select count(*) from hat_city c where length(c.cityID) <> 6 or not exists"
                + " (select 1 from hat_province p where p.provinceID = c.father)"));
        assertEquals(count(db, "select count(*) from hat_city"), count(db, "select count(distinct cityID) from hat_city"));
        assertEquals(1, count(db, "select count(*) from hat_area where area = '金坛区'"));

        // A table seeded before 金坛区 existed gets exactly that row, under a city of the seed.
        db.execSQL("delete from hat_area where area = '金坛区'");
        AreaData.addAreaList(db);
        assertEquals(1, count(db, "select count(*) from hat_area a join hat_city c on c.cityID = a.father"
                + " where a.area = '金坛区'"));
    }
}
