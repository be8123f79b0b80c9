/*
 * Shows a fixed success layout after a submission. It closes on either the top-bar return button
 * or the hardware back key, and in both cases hands RESULT_SUCCESS back to the activity that
 * started it. It makes no requests and keeps no state.
 */
package finance.yimi.com.finance.activity.fanxian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;

/**
 * Final page of a submission. Both ways out report RESULT_SUCCESS as the result code, so the page that
 * opened it can react to a finished flow.
 */
public class FanxianApplySuccessActivity extends BasicActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_zhouxin_apply_success_activity);
        setupTopBar();
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void setupTopBar() {
        setTitle(getString(R.string.mine_submit_success));
        setLeft(new ButtonConfig(R.mipmap.returnback, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden against the decor view's window token before finishing,
                // so a soft keyboard still showing is dismissed before the activity closes.
                InputMethodManager inputmanager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                setResult(RESULT_SUCCESS);
                finish();
            }
        }));
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Only the back key is taken over. Returning true marks the event handled, so
        // super.onKeyDown is not called for it, while every other key goes to the superclass
        // unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_SUCCESS);
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
