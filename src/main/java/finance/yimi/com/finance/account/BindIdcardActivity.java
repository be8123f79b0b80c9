/*
 * Lets the user bind an ID card number. A form validator guards the submit button, and its one
 * rule accepts only an 18-character trimmed input. A submit posts that number as id_number. A 200
 * result shows a toast and queues MSG_FINISH on the activity handler one second later, and
 * handlerMessage then returns RESULT_SUCCESS to the caller and closes the screen. Any other result
 * only shows the server's error text.
 */
package finance.yimi.com.finance.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.TextValidator;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.validation.ValidatorUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class BindIdcardActivity extends BasicActivity implements View.OnClickListener {
    private final String TAG = BindIdcardActivity.class.getSimpleName();
    static final int MSG_FINISH = 1030;
    static final int MSG_TICK   = 1031;

    private EditText idCardInput = null;

    private String cachedIdNumber = null;
    private String cachedValue = null;

    int count = 0;
    int countdownSeconds = 60;

    public boolean submitted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bindidcard_activity);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        setTitle("绑定身份证");
        setDefaultReturn();

        idCardInput = (EditText) findViewById(R.id.id_card);

        View submitButton = findViewById(R.id.submit_button);

        ArrayList<Validator> validators = new ArrayList<Validator>();
        // The submit button's click listener is the validator, not this activity, so a tap reaches
        // onClick only through the validator, which is handed the activity. The validator also
        // watches the input's text, and refresh() is called only after both hooks are attached.
        FormValidator validator = new FormValidator(submitButton, this,
                ValidatorUtils.addTextValidatorWithRule(validators, this.idCardInput, new TextValidator.TextRule() {
            @Override
            public boolean checkText(TextView view) {
                String text = getTrimmedText(view);
                // Length is counted after trimming, so 18 characters with surrounding spaces pass,
                // while 17 or 19 characters, or a null result, fail; the characters themselves are
                // not checked.
                if (text != null && text.length() == 18) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean check(View view) {
                // Generic View checks are routed to checkText, so the view given must be a
                // TextView or the cast throws.
                return checkText((TextView)view);
            }
        }));

        idCardInput.addTextChangedListener(validator);
        submitButton.setOnClickListener(validator);
        validator.refresh();
    }

    @Override
    public View[] getLoadingViews() {
        // Only the ID-card field is reported to BasicActivity as a loading view.
        return new View[]{idCardInput};
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
        switch (msg.what) {
        // Reached one second after a successful bind, so the toast is visible before the activity
        // closes with RESULT_SUCCESS.
        case MSG_FINISH:
            setResult(BasicActivity.RESULT_SUCCESS);
            finish();
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.submit_button :
            hideKeyboard();
            // Read trimmed, the same way the length rule reads it, and sent as the id_number
            // parameter.
            final String idNumber = getTrimmedText(idCardInput);
            postRequest(ApiUrls.BIND_ID_CARD_URL, new BaseJsonResponseHandler(){
                @Override
                public Context getContext() {
                    return BindIdcardActivity.this;
                }

                @Override
                public void onResult(JSONObject jsonObject, int resultCode, int errorLevel) {
                    super.onResult(jsonObject, resultCode, errorLevel);
                    if (200 == resultCode) {
                        DialogUtils.showToast(getContext(), "绑定成功！");
                        getHandler().sendEmptyMessageDelayed(MSG_FINISH, 1000L);
                    } else if (jsonObject.optString("error") != null && !jsonObject.optString("error").equals("")) {
                        DialogUtils.showToast(getContext(), jsonObject.optString("error"));
                    }
                }
            }, "id_number", idNumber);
            break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
