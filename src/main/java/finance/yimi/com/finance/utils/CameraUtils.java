/*
 * Two static camera checks: one asks the package manager whether this app holds the camera
 * permission, the other opens the default camera and reports whether that worked, releasing the
 * device afterwards.
 */
package finance.yimi.com.finance.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class CameraUtils {
    // 检查应用是否已被授予相机权限
    public static boolean isCameraPermissionGranted(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = "finance.yimi.com.finance";
        try {
            // Falls back to the fixed package name above when this lookup fails.
            packageName = pm.getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        int perm = pm.checkPermission(
                android.Manifest.permission.CAMERA,
                packageName);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    // 尝试打开相机以判断相机是否可用
    public static boolean isCameraAvailable() {
        boolean opened = true;
        Camera cameraDevice = null;
        try {
            cameraDevice = Camera.open();
            cameraDevice.setDisplayOrientation(90);
        } catch (Exception e) {
            // A failure while opening or rotating the camera counts as unavailable.
            opened = false;
        }
        if (opened) {
            cameraDevice.release();
        }
        return opened;
    }
}
