package finance.yimi.com.finance.province;

import android.database.sqlite.SQLiteDatabase;

/**
 * Seeds the hat_area table (county-level areas, father = cityID). The app reads it only to see
 * whether 金坛区 is there; the seed holds the districts of 常州市 after the 2015 change that made
 * 金坛市 the district 金坛区. The table must already exist.
 */
public class AreaData {

    /**
     * Rows with literal ids, in ProvinceData's form; the caller holds the transaction.
     */
    public static void initAreaList(SQLiteDatabase db) {
        db.execSQL("insert into hat_area (id, areaID, area, father) VALUES (1,'320402','天宁区','320400')");
        db.execSQL("insert into hat_area (id, areaID, area, father) VALUES (2,'320404','钟楼区','320400')");
        db.execSQL("insert into hat_area (id, areaID, area, father) VALUES (3,'320411','新北区','320400')");
        db.execSQL("insert into hat_area (id, areaID, area, father) VALUES (4,'320412','武进区','320400')");
        db.execSQL("insert into hat_area (id, areaID, area, father) VALUES (5,'320413','金坛区','320400')");
        db.execSQL("insert into hat_area (id, areaID, area, father) VALUES (6,'320481','溧阳市','320400')");
    }

    /**
     * Adds what a table seeded before that change lacks: 金坛区. Once it is there, SplashActivity
     * no longer calls this. The id is left to the table's AUTOINCREMENT.
     */
    public static void addAreaList(SQLiteDatabase db) {
        db.execSQL("insert into hat_area (areaID, area, father) VALUES (?, ?, ?)", new Object[]{"320413", "金坛区", "320400"});
    }
}
