/*
 * Shared Volley error handler. It shows a toast on the top activity from ActivityStack for
 * network, timeout and server errors, then hides that activity's loading state if it is a
 * BasicActivity. This covers the failure path, since MultipartRequest hides the loading state
 * through "fina_done" only after a successful response. INSTANCE and SECONDARY_INSTANCE are
 * separate objects with identical behavior, returned by getInstance and getListener respectively.
 */
package finance.yimi.com.finance.config;

import android.app.Activity;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.utils.ActivityStack;
import finance.yimi.com.finance.utils.DialogUtils;

public class VolleyErrorListener implements Response.ErrorListener {

    public static VolleyErrorListener INSTANCE = new VolleyErrorListener();

    public static VolleyErrorListener SECONDARY_INSTANCE = new VolleyErrorListener();

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // In Volley, NoConnectionError extends NetworkError and so takes this branch. Other error
        // types, such as the ParseError from parseNetworkResponse, show no toast but still clear
        // the loading state below.
        if (volleyError instanceof NetworkError) {
            DialogUtils.showToast(ActivityStack.getInstance().getTopActivity(), "网络不给力，请稍后再试");
        } else if (volleyError instanceof TimeoutError) {
            DialogUtils.showToast(ActivityStack.getInstance().getTopActivity(), "网络不给力，请稍后再试");
        } else if (volleyError instanceof ServerError) {
            DialogUtils.showToast(ActivityStack.getInstance().getTopActivity(), "服务器出错，请稍后再试");
        }

        // The top activity is read again here and null-checked before the cast.
        Activity act = ActivityStack.getInstance().getTopActivity();
        if (act != null && act instanceof BasicActivity) {
            ((BasicActivity) act).setLoadingState(BasicActivity.MSG_HIDE_LOADING);
        }
    }

    public static VolleyErrorListener getInstance() {
        return INSTANCE;
    }

    public static Response.ErrorListener getListener() {
        return SECONDARY_INSTANCE;
    }
}
