package finance.yimi.com.finance.utils;

import android.app.Activity;
import android.view.WindowManager;

public class WindowHelper {

    /**
     * Hides (true) or shows again (false) the status bar of the activity's window.
     */
    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
