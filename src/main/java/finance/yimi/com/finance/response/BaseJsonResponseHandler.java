/*
 * Base JSON listener that reads error_code from each response and passes it to onResult, whose
 * default only logs. It classifies codes through checkErrorCode. Subclasses supply getContext,
 * which must return a BasicActivity for getActivity and getHostActivity to succeed.
 */
package finance.yimi.com.finance.response;

import android.graphics.Bitmap;
import android.util.Log;

import finance.yimi.com.finance.BasicActivity;

import org.json.JSONObject;

public abstract class BaseJsonResponseHandler implements JsonResponseListener {


    @Override
    public Object getHostActivity() {
        return getActivity();
    }

    /**
     * Returns 0 for HTTP_OK, 2 for any code in ERROR_CODES and 1 otherwise; e.g. 200 gives 0, 2025
     * gives 2, 500 gives 1.
     */
    @Override
    public int checkErrorCode(int error_code) {

        //success
        if (error_code == HTTP_OK) {
            return 0;
        }

        for (int errorCode : ERROR_CODES) {
            if (errorCode == error_code) {
                return 2;
            }
        }

        return 1;
    }

    public BasicActivity getActivity() {
        // Throws IllegalArgumentException when getContext() is not a BasicActivity, so getHostActivity()
        // throws in that case too.
        if (!(getContext() instanceof BasicActivity)) {
            throw new IllegalArgumentException("不是指定的类型，请检查");
        }


        return (BasicActivity) getContext();
    }


    @Override
    public void onResult(JSONObject response, int errorCode, int errorLevel) {

        Log.i("test","test onResponse:"+response.toString());
    }


    @Override
    public void onResponse(JSONObject response) {

        // A response without error_code is treated as 200; checkErrorCode is not applied before
        // onResult, and errorLevel is always CODE_NONE here.
        int error_code = response.optInt("error_code", HTTP_OK);
        onResult(response, error_code, CODE_NONE);
        Log.i("test","test onResponse:"+response.toString());
    }

    @Override
    public void onResponse(Bitmap bitmap) {

    }
}
