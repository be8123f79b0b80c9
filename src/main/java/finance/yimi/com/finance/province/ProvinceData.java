/*
 * Seeds the hat_province table with a fixed list of 34 provinces and regions, one INSERT statement
 * per row. The only input is an open, writable SQLiteDatabase that already holds the table with
 * id, provinceID and province columns. Nothing here creates the table, checks for existing rows or
 * opens a transaction, so the caller controls when this runs and how failures are rolled back.
 */
package finance.yimi.com.finance.province;

import android.database.sqlite.SQLiteDatabase;

public class ProvinceData {

    /**
     * Each execSQL throws an SQLException if its statement fails. Any rows already inserted stay
     * in place unless the caller's transaction rolls them back. Calling this again tries to insert
     * the same ids a second time, and the table's constraints decide whether that fails or
     * duplicates rows.
     */
    public static void initProvinceList(SQLiteDatabase db) {
        // Ids run from 1 to 34 in the same order as the ascending provinceID values. Each
        // provinceID is a quoted six-digit string, so lookups must compare it as text, not as a
        // number.
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (1,'110000','北京市')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (2,'120000','天津市')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (3,'130000','河北省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (4,'140000','山西省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (5,'150000','内蒙古自治区')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (6,'210000','辽宁省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (7,'220000','吉林省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (8,'230000','黑龙江省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (9,'310000','上海市')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (10,'320000','江苏省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (11,'330000','浙江省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (12,'340000','安徽省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (13,'350000','福建省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (14,'360000','江西省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (15,'370000','山东省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (16,'410000','河南省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (17,'420000','湖北省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (18,'430000','湖南省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (19,'440000','广东省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (20,'450000','广西壮族自治区')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (21,'460000','海南省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (22,'500000','重庆市')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (23,'510000','四川省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (24,'520000','贵州省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (25,'530000','云南省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (26,'540000','西藏自治区')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (27,'610000','陕西省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (28,'620000','甘肃省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (29,'630000','青海省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (30,'640000','宁夏回族自治区')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (31,'650000','新疆维吾尔自治区')");
        // The last three rows end the sequence at ids 32 to 34. A new row would need id 35 to keep
        // the ids unbroken.
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (32,'710000','台湾省')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (33,'810000','香港特别行政区')");
        db.execSQL("insert into hat_province (id, provinceID, province) VALUES (34,'820000','澳门特别行政区')");
    }
}
