package finance.yimi.com.finance.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

/**
 * Opens the app again at its main entry, with the screens above it cleared.
 */
public class AppLauncher {

    /**
     * The launch is posted on handler, so it runs after the current click has been handled. Does
     * nothing when the package has no launcher activity.
     */
    public static void launchMainApp(final Activity activity, Handler handler) {
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launchIntent == null) {
            return;
        }
        final Intent intent = Intent.makeRestartActivityTask(launchIntent.getComponent());
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
