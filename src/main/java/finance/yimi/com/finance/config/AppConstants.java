/*
 * Holds shared string constants: broadcast action names, storage paths under the /YIMI_FINA root,
 * the database file name, storage keys, and type and config codes. Each directory constant other
 * than ROOT_DIR begins with ROOT_DIR's text and ends in "/". They are written as separate
 * literals, so editing ROOT_DIR alone does not move them.
 */
package finance.yimi.com.finance.config;

public class AppConstants {

    /**
     * Both actions are prefixed with the application package name.
     */
    public static final String ACTION_LOGIN_OTHER = "finance.yimi.com.finance.BROADCAST.LOGIN_OTHER";
    public static final String ACTION_LOGIN_DISABLE = "finance.yimi.com.finance.BROADCAST.LOGIN_DISABLE";

    public static final String ROOT_DIR = "/YIMI_FINA";
    public static final String PHOTO_DIR = "/YIMI_FINA/photo/";
    public static final String IMAGE_CACHE_DIR = "/YIMI_FINA/cache/img/";
    public static final String VOICE_DIR = "/YIMI_FINA/im/voice/";
    public static final String IM_IMAGE_DIR = "/YIMI_FINA/im/img/";
    public static final String IMAGE_DIR = "/YIMI_FINA/img/";
    public static final String LOG_DIR = "/YIMI_FINA/log/";
    public static final String PATCH_DIR = "/YIMI_FINA/patch/";
    public static final String DB_NAME = "YIMI_FINA.db";

    public static final String KEY_USER = "user";
    public static final String KEY_LAST_LOGIN_TIME = "last_login_time";
    public static final String KEY_LAST_SUBMIT_CONTACTS_TIME = "last_submit_contacts_time";
    public static final String KEY_CONTACTS_LIST = "contacts_list";
    public static final String KEY_PROVINCE = "province";
    public static final String KEY_CITY = "city";
    public static final String KEY_AREA = "area";

    public static final String TYPE_ONE = "1";

    /**
     * These are fully qualified class names kept as plain strings; nothing in this class loads or
     * checks them.
     */
    public static final String NOTIFICATION_MINE_CLASS = "finance.yimi.com.finance.config.NumNotification.Mine";
    public static final String NOTIFICATION_SERVICE_CLASS = "finance.yimi.com.finance.config.NumNotification.Service";

    public static final String KEY_CONFIG_INFO_MARK = "config_info_mark";
    public static final String TYPE_NINE = "9";
    public static final String CONFIG_NO_ZHOUXIN = "11";
    public static final String TYPE_TEN = "10";
    public static final String CONFIG_NO_FANXIAN = "12";

    public static final String KEY_AREA_INFO_MARK = "area_info_mark";
    public static final String TAB_NOTIFICATION_CLASS = "finance.yimi.com.finance.config.TabNotification";

    /**
     * Unlike the other keys, KEY_TAB is not final, so any code can reassign it at run time.
     */
    public static String KEY_TAB = "tab";

}
