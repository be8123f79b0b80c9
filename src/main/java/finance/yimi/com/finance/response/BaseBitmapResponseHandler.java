/*
 * Default bitmap listener: onResponse ignores the bitmap, getKind always reports LEVEL_ONE, and
 * the result code is stored as given and echoed back by both setter and getter.
 */
package finance.yimi.com.finance.response;

import android.graphics.Bitmap;

public abstract class BaseBitmapResponseHandler implements BitmapResponseListener {
    protected int resultCode;

    @Override
    public void onResponse(Bitmap bitmap){

    }

    @Override
    public int getKind() {
        return LEVEL_ONE;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public int setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return resultCode;
    }
}
