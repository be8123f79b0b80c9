/*
 * Final page of the flow. It only shows a submitted message, and both its title-bar back button
 * and the device back key return RESULT_SUCCESS, which each earlier page passes up before it
 * closes.
 */
package finance.yimi.com.finance.activity.zhouxin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;

public class ZhouxinApplySuccessActivity extends BasicActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_zhouxin_apply_success_activity);
        initialize();
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void initialize() {
        setTitle(getString(R.string.mine_submit_success));
        // Hides the keyboard, then returns RESULT_SUCCESS so each earlier page in the flow closes in
        // turn.
        setLeft(new ButtonConfig(R.mipmap.returnback, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView()
                        .getWindowToken(), 0);
                setResult(RESULT_SUCCESS);
                finish();
            }
        }));
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * The back key returns RESULT_SUCCESS just like the left button, but without hiding the
     * keyboard first; every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_SUCCESS);
                finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

}
