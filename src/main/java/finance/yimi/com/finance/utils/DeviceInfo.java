/*
 * Static queries about the device and the app: the kind of active network connection, the screen
 * size in pixels, and the app's version code and name from its package info. Each method takes a
 * context and keeps no state. Failed package lookups give 0 or an empty string instead of an
 * exception.
 */
package finance.yimi.com.finance.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceInfo {
    public static final int TYPE_NONE = 0; //未连接网络
    public static final int TYPE_OTHER = 10; //其它类型
    public static final int TYPE_MOBILE = 11; //移动联网类型
    public static final int TYPE_MOBILE_PROXY = 12; //移动联网类型-代理

    /**
     * 获取联网类型: 无网络或无法联网返回TYPE_NONE, 其它类型返回TYPE_OTHER, 移动网络返回TYPE_MOBILE, 如果移动联网时设置了代理, 返回TYPE_MOBILE_PROXY
     * @param context
     * @return TYPE_NONE, TYPE_OTHER, TYPE_MOBILE 或 TYPE_MOBILE_PROXY
     */
    public static int getNetworkType(Context context) {
        // Stays TYPE_NONE when the connectivity service is missing, the list is null or no network
        // is connected.
        int rc = TYPE_NONE;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return rc;
        }
        NetworkInfo[] networkInfos = conMgr.getAllNetworkInfo();
        if (networkInfos != null) {
            int nSize = networkInfos.length;
            for (int i = 0; i < nSize; i++) {
                // The first connected entry decides the result, and the break ends the scan there,
                // so later connected networks are ignored.
                if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                    if (networkInfos[i].getTypeName().equalsIgnoreCase("MOBILE")) {
                        // A non-empty default proxy host marks the mobile connection as proxied;
                        // null or an empty host counts as no proxy.
                        String proxyHost = Proxy.getDefaultHost();
                        if (proxyHost != null && !proxyHost.equals("")) {
                            rc = TYPE_MOBILE_PROXY;
                        } else {
                            rc = TYPE_MOBILE;
                        }
                    } else {
                        rc = TYPE_OTHER;
                    }
                    break;
                }
            }
        }
        return rc;
    }

    /*
 * 获得屏幕宽高
 */
    public static int[] getScreenSize(Context context) {
        int[] size = new int[2];
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Index 0 is the width and index 1 the height, both in pixels.
        size[0] = dm.widthPixels;
        size[1] = dm.heightPixels;
        return size;
    }

    public static int getVersionCode(Context context) {
        // Stays 0 when the package info cannot be found; the exception is only printed.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /*
 * 获取本地软件版本号名称
 */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName =context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
