/*
 * Volley bitmap listener contract extended with a context, a name, a kind level and a settable
 * result code; BaseBitmapResponseHandler gives defaults for all but getContext and getName.
 */
package finance.yimi.com.finance.response;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;

public interface BitmapResponseListener extends Response.Listener<Bitmap> {

    static final int LEVEL_ONE = 1;
    static final int LEVEL_TWO = 2;
    static final int STEP_ONE = 1;
    static final int STEP_TWO = 2;

    Context getContext();
    String getName();
    int getKind();
    int setResultCode(int code);
    int getResultCode();


    void onResponse(Bitmap response);
}
