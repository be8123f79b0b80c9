/*
 * Runtime permission requests for API level 23 and above; on older versions both request methods
 * do nothing. checkPermission asks only for the phone-state permission. requestMissingPermissions
 * gathers location, storage and phone-state permissions into one list, sends them as a single
 * request and returns text naming some of them. checkAndCollect adds one permission to that shared
 * list.
 */
package finance.yimi.com.finance.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionChecker {
    /**
     * Request code sent with the phone-state request; the activity's permission result callback
     * receives it back.
     */
    int requestCode = 10;

    @TargetApi(23)
    /**
     * 检测读取手机状态权限
     */
    public void checkPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {

		/* 请求权限 */
            if(activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED){

                activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);

            }
        }
    }

    /**
     * 检测权限, 请求未授予的权限
     */
    @TargetApi(23)
    private String requestMissingPermissions(Activity activity, int requestCode) {
        String output = "";

        if (Build.VERSION.SDK_INT >= 23) {

            ArrayList<String> permissions = new ArrayList<>();
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            // A line is appended whenever checkAndCollect returns true, that is, whenever the
            // permission was left out of the list because it is already granted or a rationale
            // should be shown.
            if (this.checkAndCollect(activity, permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                output += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }

            if (this.checkAndCollect(activity, permissions, Manifest.permission.READ_PHONE_STATE)) {
                output += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }


            // Nothing is requested when the list is empty; the request uses the requestCode
            // parameter, not the field of the same name.
            if (permissions.size() > 0) {
                activity.requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
            }
        }

        return output;
    }

    // 未授予且无需说明理由时加入待请求列表并返回false, 否则返回true
    @TargetApi(23)
    private boolean checkAndCollect(Activity activity, ArrayList<String> permissions, String permission) {
        boolean notAdded = true;

        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED &&
                activity.shouldShowRequestPermissionRationale(permission) == false) {
            permissions.add(permission);
            notAdded = false;
        }

        return notAdded;
    }
}
