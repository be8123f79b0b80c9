package finance.yimi.com.finance.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

public class DeviceUtils {

    /**
     * Large and extra-large screens (tablets).
     */
    public static boolean isLargeScreen() {
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The system DownloadManager exists from Android 2.3 (API 9).
     */
    public static boolean isDownloadManagerAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isAboveLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * From Android 7.0 the crop screen gets a content Uri and answers through EXTRA_OUTPUT only, so
     * "return-data" is not asked for there.
     */
    public static boolean isReturnDataUnsupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
