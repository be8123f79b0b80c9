package finance.yimi.com.finance.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import finance.yimi.com.finance.module.User;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 请求头: what every API request carries.
 */
public class HeaderUtils {

    private static final String KEY_DEVICE_TOKEN = "device_token";

    /**
     * "Authorization: BasicFina " + Base64 of "account:user_token" of the stored user (none when
     * logged out), and the app's User-Agent.
     */
    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        User user = UserManager.getInstance().getUser(context);
        if (user != null && CommonUtils.isNotBlank(user.getAccount()) && CommonUtils.isNotBlank(user.getUserToken())) {
            String authcode = user.getAccount() + ":" + user.getUserToken();
            headers.put("Authorization", "BasicFina " + Base64.encodeToString(authcode.getBytes(), Base64.NO_WRAP));
        }
        headers.put("User-Agent", getUserAgent(context));
        return headers;
    }

    /**
     * The system's HTTP agent followed by the package name and version, e.g.
     * "Dalvik/2.1.0 (Linux; U; Android 9; ...) finance.yimi.com.finance/1.0.1".
     */
    public static String getUserAgent(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (System.getProperty("http.agent", "") + " " + context.getPackageName() + "/" + versionName).trim();
    }

    /**
     * A random id made on first use and kept for the life of the installation.
     */
    public static String getDeviceToken(Context context) {
        SettingsStore store = SettingsStore.getInstance(context);
        String token = store.getString(KEY_DEVICE_TOKEN, null);
        if (CommonUtils.isBlank(token)) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.putString(KEY_DEVICE_TOKEN, token);
        }
        return token;
    }
}
