/*
 * Volley JSON listener contract that adds a context, a result callback taking an error code and
 * level, and error-code classification against ERROR_CODES. getHostActivity is generic, so T is
 * inferred from the caller's assignment, and a mismatched target type fails with
 * ClassCastException at the call site.
 */
package finance.yimi.com.finance.response;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;

import org.json.JSONObject;

public interface JsonResponseListener extends Response.Listener<JSONObject> {

    static final int KIND_PRIMARY = 1;
    static final int KIND_SECONDARY = 2;
    static final int CODE_NONE = 0;
    static final int HTTP_OK = 200;
    static final int MODE_SECONDARY = 2;
    static final int MODE_PRIMARY = 1;
    /**
     * checkErrorCode tests membership by a linear scan, so the order of these codes does not
     * matter.
     */
    static final int[] ERROR_CODES = {
            2020,
            2022,
            2025,
            2023,
            2031,
            2034,
            2050,
            2051};

    Context getContext();

	void onResult(JSONObject result, int errorCode, int errorLevel);

    <T> T getHostActivity();

    void onResponse(Bitmap response);

    void onResponse(JSONObject response);

    int checkErrorCode(int error_code);



}
