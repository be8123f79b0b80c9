/*
 * Resets a password by phone number in two steps: request an SMS code, then submit phone, code and
 * new password. The code request is signed from the key and time passed in as intent extras, which
 * LoginActivity fetches before opening this screen, plus the phone number. A successful code
 * request starts a 60-second countdown on the code button, driven by MSG_COUNTDOWN messages posted
 * back through the activity handler. elapsedSeconds is the shared state that runs this countdown
 * and also blocks repeat requests. A successful reset posts MSG_FINISH after one second, which
 * returns the phone number to the caller.
 */
package finance.yimi.com.finance.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.crypto.SignUtils;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.validation.ValidatorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FindPasswordActivity extends BasicActivity implements View.OnClickListener {
    private final String TAG = FindPasswordActivity.class.getSimpleName();
    static final int MSG_FINISH = 1030;
    static final int MSG_COUNTDOWN = 1031;

    private EditText usernameInput = null;
    private EditText codeInput = null;
    private EditText passwordInput = null;
    private TextView codeButton = null;
    public ImageView showPasswordButton;

    /**
     * Filled from the key and time extras in onCreate and used only to build the SMS request
     * signature; they stay null if no extras arrive.
     */
    private String verifyKey = null;
    private String verifyTime = null;

    /**
     * Seconds already counted in the current countdown; zero means no countdown is running, which
     * onClick and the code-request callback both rely on.
     */
    int elapsedSeconds = 0;
    int countdownSeconds = 60;

    public boolean passwordVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpassord_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            verifyKey = extras.getString("key");
            verifyTime = extras.getString("time");
        }
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        setTitle("忘记密码");
        setDefaultReturn();

        usernameInput = (EditText) findViewById(R.id.find_username);
        codeInput = (EditText) findViewById(R.id.find_code);
        passwordInput = (EditText) findViewById(R.id.find_pwd);
        codeButton = (TextView) findViewById(R.id.find_codeButton);
        codeButton.setOnClickListener(this);

        showPasswordButton = (ImageView)findViewById(R.id.show_password);
        showPasswordButton.setOnClickListener(this);

        View submitButton = findViewById(R.id.find_button);

        ArrayList<Validator> validators = new ArrayList<Validator>();
        // The submit button's listener is the validator, not this activity, so find_button reaches
        // onClick only through the validator, which is handed the activity; all three fields are
        // registered with it.
        FormValidator validator = new FormValidator(submitButton, this,
                ValidatorUtils.addTextValidator(ValidatorUtils.addTextValidator(ValidatorUtils.addTextValidator(validators,
                this.usernameInput), this.codeInput), this.passwordInput));

        usernameInput.addTextChangedListener(validator);
        codeInput.addTextChangedListener(validator);
        passwordInput.addTextChangedListener(validator);
        submitButton.setOnClickListener(validator);
        validator.refresh();
        // A second watcher on the phone field enables the code button only when the trimmed text
        // is a phone number. It can re-enable the button while a countdown is running, which is
        // why onClick also checks elapsedSeconds.
        usernameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean validPhone = false;
                if (CommonUtils.isNotBlank(s.toString())) {
                    validPhone = CommonUtils.isPhoneNumber(s.toString().trim());
                }
                if (validPhone) {
                    codeButton.setTextColor(getResources().getColor(R.color.bottom_active));
                    codeButton.setEnabled(true);
                } else {
                    codeButton.setEnabled(false);
                    codeButton.setTextColor(getResources().getColor(R.color.bottom_inactive));
                }
            }
        });
    }

    @Override
    public View[] getLoadingViews() {
        return new View[]{usernameInput, codeInput, passwordInput};
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
        switch (msg.what) {
        case MSG_FINISH:
            Intent intent = new Intent();
            // LoginActivity.onActivityResult reads this mobile extra to prefill its username
            // field.
            intent.putExtra("mobile", getTrimmedText(usernameInput));
            setResult(BasicActivity.RESULT_SUCCESS, intent);
            finish();
            break;
        case MSG_COUNTDOWN:
            // Trace with countdownSeconds 60: the code-request callback sets the first label, 60,
            // and leaves elapsedSeconds at 1. Each tick then shows 59, 58 and so on down to 1.
            // When elapsedSeconds reaches 60 the difference is 0, so the counter resets and the
            // button returns to its normal label.
            if (countdownSeconds - elapsedSeconds > 0) {
                // The post-increment shows the remaining seconds before advancing the counter.
                codeButton.setText("发送验证码[" + (countdownSeconds - elapsedSeconds++) + "秒]");
                codeButton.setEnabled(false);
                codeButton.setTextColor(getResources().getColor(R.color.bottom_inactive));
                // Each tick schedules the next one, so the chain stops only through the else
                // branch.
                getHandler().sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
            } else {
                elapsedSeconds = 0;
                codeButton.setText("发送验证码");
                codeButton.setEnabled(true);
                codeButton.setTextColor(getResources().getColor(R.color.bottom_active));
            }

            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.find_codeButton:
            hideKeyboard();
            // Blocks a second request while a countdown runs, even if the phone watcher has
            // re-enabled the button.
            if (!codeButton.isEnabled() || elapsedSeconds != 0) {
                return;
            }
            // Read without trimming, so the phone check, the mobile parameter and the signature
            // all see the raw text.
            final String mobilePhone = usernameInput.getText().toString(); // phone number
            boolean validPhone = false;
            validPhone = CommonUtils.isPhoneNumber(mobilePhone);
            if (!validPhone) {
                DialogUtils.showMessageWithListener(this, "请输入正确的手机号码", DialogUtils.getNoOpListener());
                return;
            }

            // Sends flag 3 and a signature over verifyKey, verifyTime and the phone number,
            // concatenated in that order; LoginActivity uses the same flag when it fetches the key
            // for this screen.
            postRequest(ApiUrls.MOBILE_VERIFY_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

                @Override
                public Context getContext() {
                    return FindPasswordActivity.this;
                }

                @Override
                public void onResult(JSONObject jsonObject, int resultCode, int errorLevel) {
                    // The elapsedSeconds check keeps a second successful response from starting a
                    // parallel tick chain; the countdown is started before super.onResult runs.
                    if (200 == resultCode && elapsedSeconds == 0) {
                        codeButton.setText("发送验证码[" + (countdownSeconds - elapsedSeconds++) + "秒]");
                        codeButton.setEnabled(false);
                        codeButton.setTextColor(getResources().getColor(R.color.bottom_inactive));
                        getHandler().sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                    }
                    super.onResult(jsonObject, resultCode, errorLevel);
                }

            }), "mobile", mobilePhone, "flag", "3", "signture", SignUtils.sign(this.verifyKey + this.verifyTime
                    + mobilePhone));
            break;
        case R.id.show_password:
            // Flips the visibility flag; each branch sets the matching icon and input type, then
            // moves the cursor to the end of the text after the input type changes.
            this.passwordVisible = this.passwordVisible ? false : true;
            if (!this.passwordVisible) {
                showPasswordButton.setImageResource(R.mipmap.password_gone);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput.setSelection(passwordInput.getText().length());
            } else {
                showPasswordButton.setImageResource(R.mipmap.password_visiable);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordInput.setSelection(passwordInput.getText().length());
            }
            break;
        case R.id.find_button:
            hideKeyboard();
            final Map<String, String> params = new HashMap<String, String>();
            final String username = getTrimmedText(usernameInput);
            String smsCode = getTrimmedText(codeInput);
            final String password = getTrimmedText(passwordInput);
            boolean isMobileValid = false, isSmsValid = false;
            isMobileValid = CommonUtils.isPhoneNumber(username);
            // The code only has to be non-blank here; whether it is correct is decided by the
            // server.
            isSmsValid = CommonUtils.isNotBlank(smsCode);
            if (!isMobileValid || !isSmsValid) {
                DialogUtils.showMessageWithListener(this, "请输入正确的手机号及验证码", DialogUtils.getNoOpListener());
                return;
            }
            // Length is checked only for a non-blank password. A 5-character password such as
            // abc12, or a 17-character one, opens the dialog, whose button clears the field. A
            // blank password skips the check and is sent as it is.
            if (CommonUtils.isNotBlank(password)) {
                if (password.length() < 6 || password.length() > 16) {
                    DialogUtils.showMessageWithListener(this, "密码必须是6-16位", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            passwordInput.setText("");
                        }
                    });
                    return;
                }
            }
            params.put("mobile", username);
            params.put("identifying", smsCode);
            params.put("new_password", password);

            postRequest(ApiUrls.FIND_PASSWORD_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                @Override
                public Context getContext() {
                    return FindPasswordActivity.this;
                }

                @Override
                public int checkErrorCode(int resultCode) {
                    int resCode = super.checkErrorCode(resultCode);
                    // Code 2003 is mapped to 0 while every other code keeps the base result, and
                    // onResult handles 2003 itself.
                    if (resultCode == 2003) {
                        return 0;
                    }
                    return resCode;
                }

                @Override
                public void onResult(JSONObject jsonObject, int resultCode, int errorLevel) {
                    // On 200, super.onResult still runs after the toast and the delayed MSG_FINISH
                    // are set up.
                    if (200 == resultCode) {
                        DialogUtils.showToast(getContext(), "找回密码成功！");
                        getHandler().sendEmptyMessageDelayed(MSG_FINISH, 1000L);
                    } else if (2003 == resultCode) {
                        String errMsg = jsonObject.optString("error");
                        DialogUtils.showMessageWithListener(FindPasswordActivity.this, errMsg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                passwordInput.setText("");
                            }
                        });
                        return;
                    }
                    super.onResult(jsonObject, resultCode, errorLevel);
                }

            }), params);

            break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
