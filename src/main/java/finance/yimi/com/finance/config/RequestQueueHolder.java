/*
 * Lazily creates one Volley RequestQueue and returns that same queue to every caller.
 * Double-checked locking on a volatile field makes concurrent first calls build only one queue.
 */
package finance.yimi.com.finance.config;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueHolder {
    private static volatile RequestQueue requestQueue;

    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            synchronized (RequestQueueHolder.class) {
                if (requestQueue == null) {
                    // Only the first caller's context is passed to Volley; contexts from later
                    // calls are ignored.
                    requestQueue = Volley.newRequestQueue(context);
                }
            }
        }
        return requestQueue;
    }

}
