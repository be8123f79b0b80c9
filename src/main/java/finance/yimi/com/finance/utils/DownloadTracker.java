/*
 * Posts and removes one ongoing download notification under a fixed id, so stop cancels what start
 * showed and a second start replaces the first. The singleton holds the application context and
 * the notification manager taken from it.
 */
package finance.yimi.com.finance.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * 下载进度提示: while the update package downloads, an ongoing notification with an indeterminate
 * progress bar is shown. stop() may be called from the download thread.
 */
public class DownloadTracker {

    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1001;

    private static DownloadTracker instance = null;

    private final Context context;
    private final NotificationManager notificationManager;

    private DownloadTracker(Context context) {
        // The application context, not the calling activity, so the long-lived singleton keeps no
        // screen alive.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized DownloadTracker getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadTracker(context);
        }
        return instance;
    }

    public void start() {
        // Notification channels exist only from Android 8.0; creating the channel again with the
        // same id makes no second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载新版本")
                .setOngoing(true)
                .setProgress(0, 0, true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void stop() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
