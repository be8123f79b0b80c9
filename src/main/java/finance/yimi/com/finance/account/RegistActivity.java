/*
 * First registration step: the user enters a phone number, requests an SMS code, types the code,
 * agrees to the user protocol and moves on to Regist2Activity to set a password. A text watcher
 * enables the code button only while the field holds a valid phone number. A successful code
 * request starts a 60-second countdown driven by MSG_COUNTDOWN messages in handlerMessage;
 * countdownElapsed is shared by onResult, handlerMessage and onClick to know whether a countdown
 * is running. Pressing next posts the phone and code to the register endpoint and, on code 200 or
 * 2024, opens Regist2Activity for a result. onActivityResult passes a successful result on to this
 * page's caller.
 */
package finance.yimi.com.finance.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.WebViewActivity;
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

import org.json.JSONObject;

/**
 * 获取短信验证码和填写手机号
 */
public class RegistActivity extends BasicActivity implements View.OnClickListener {
    private final String TAG = RegistActivity.class.getSimpleName();
    /**
     * 输入框
     */
    private EditText phoneEditText = null;
    private EditText codeEditText = null;
    private TextView codeButton = null;
    private CheckBox agreeCheckBox = null;

    /**
     * Read from the "key" and "time" extras and joined with the phone number to build the
     * signature for the code request. Both stay null when the intent has no extras.
     */
    private String key = null;
    private String time = null;

    private static final int REQUEST_CODE_REGIST2 = 1010;

    /**
     * Handler message for one countdown tick. Each tick posts the next one 1000 ms later until the
     * countdown ends.
     */
    private static final int MSG_COUNTDOWN = 1011;
    /**
     * 已经过去的时间
     */
    int countdownElapsed = 0;
    /**
     * 所用时间
     */
    int countdownSeconds = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_activity);
        // Without extras, key and time stay null.
        if (getIntent().getExtras() != null) {
            key = getIntent().getExtras().getString("key");
            time = getIntent().getExtras().getString("time");
        }
        bindClickListeners();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     *  绑定事件监听
     */
    private void bindClickListeners() {
        findViewById(R.id.regist_protocol).setOnClickListener(this);
    }

    /**
     *   初始化视图
     */
    private void initViews() {
        setTitle("填写手机号");
        setDefaultReturn();
        phoneEditText = (EditText) findViewById(R.id.regist_username);
        codeEditText = (EditText) findViewById(R.id.regist_code);
        codeButton = (TextView) findViewById(R.id.regist_codeButton);
        agreeCheckBox = (CheckBox) findViewById(R.id.regist_agree);
        codeButton.setOnClickListener(this);

        View submitButton = findViewById(R.id.regist_next);
        ArrayList<Validator> validators = new ArrayList<Validator>();
        // Both the phone and code fields are validated. The validator listens to both fields and
        // also handles clicks on the next button.
        FormValidator validator = new FormValidator(submitButton,this,
                ValidatorUtils.addTextValidator(ValidatorUtils.addTextValidator(validators,
                        phoneEditText), codeEditText));
        phoneEditText.addTextChangedListener(validator);
        codeEditText.addTextChangedListener(validator);

        submitButton.setOnClickListener(validator);
        validator.refresh();
        // This second watcher is separate from the FormValidator and drives only the enabled state
        // and colour of the code button.
        phoneEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank text disables the button. Otherwise surrounding spaces are trimmed before
                // isPhoneNumber decides.
                boolean validPhone = CommonUtils.isNotBlank(s.toString());
                if (validPhone) {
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
        // The phone and code fields, the agreement box and the next button are the views handed to
        // the base class while loading.
        return new View[]{phoneEditText, codeEditText, agreeCheckBox, findViewById(R.id.regist_next)};
    }

    /**
     * Request code used to start Regist2Activity and matched in onActivityResult.
     */
    static final int REQUEST_REGIST2 = 1010;

    /**
     *  获取验证码情况下的处理消息
     */
    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
        switch (msg.what) {
            case MSG_COUNTDOWN:
                // At a tick with elapsed k, the label shows 60 − k and elapsed becomes k + 1. The
                // ticks show 59 down to 1, and the tick after that (elapsed 60, remaining 0) takes
                // the else branch, about 60 seconds after the request succeeded.
                if ((countdownSeconds - countdownElapsed) > 0) {
                    codeButton.setText("发送验证码[" + (countdownSeconds - countdownElapsed++) + "秒]");
                    codeButton.setEnabled(false);
                    codeButton.setTextColor(getResources().getColor(R.color.bottom_inactive));
                    getHandler().sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                } else {
                    // Resetting to 0 is what lets onClick and onResult send and start a new
                    // countdown.
                    countdownElapsed = 0;
                    codeButton.setText("发送验证码");
                    codeButton.setEnabled(true);
                    codeButton.setTextColor(getResources().getColor(R.color.bottom_active));
                }
                break;
            default:
                break;
        }
    }

    /**
     *  监听点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.regist_codeButton:
                // Besides the enabled state, the elapsed check ignores taps while a countdown
                // runs, even if editing the phone number made the watcher enable the button again.
                if (codeButton.isEnabled() && countdownElapsed == 0) {
                    // The untrimmed text is checked and sent here, unlike the trimmed value used
                    // by the next step.
                    final String phone = phoneEditText.getText().toString();
                    if (CommonUtils.isPhoneNumber(phone)) {
                        // Sends "mobile", "flag" and "signture", where the signature is
                        // SignUtils.sign over key + time + phone. A null key or time is joined as
                        // the text "null".
                        postRequest(ApiUrls.MOBILE_VERIFY_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

                            @Override
                            public Context getContext() {
                                return RegistActivity.this;
                            }

                            @Override
                            public void onResult(JSONObject data, int code, int errorLevel) {
                                if (200 == code && countdownElapsed == 0) {
                                    // Shows 60 immediately and sets elapsed to 1 (once, when two
                                    // taps were answered). The handler continues from 59 a second later.
                                    codeButton.setText("发送验证码[" + (countdownSeconds - countdownElapsed++) + "秒]");
                                    codeButton.setEnabled(false);
                                    codeButton.setTextColor(RegistActivity.this.getResources().getColor(R.color.bottom_inactive));
                                    RegistActivity.this.getHandler().sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                                }
                                // The base handler runs for every reply code, including 200.
                                super.onResult(data, code, errorLevel);
                            }
                        }), "mobile", phone, "flag", "0", "signture", SignUtils.sign(key + time + phone));
                    } else {
                        // An invalid phone number only shows a message; no request is sent.
                        DialogUtils.showMessageWithListener(this,
                                "请输入正确的手机号码", DialogUtils.getNoOpListener());
                    }
                }
                break;
            case R.id.regist_next:
                // 隐藏键盘
                hideKeyboard();
                // The bundle is final because the response handler reads it. It is filled only
                // after the checks below pass.
                final Bundle bundle = new Bundle();
                final String phone = getTrimmedText(phoneEditText);
                final String identifying = getTrimmedText(codeEditText);
                // The phone number must pass isPhoneNumber and the code must not be blank. The
                // agreement is checked next, and if the box is unchecked only a toast is shown and
                // no request is sent.
                if (CommonUtils.isPhoneNumber(phone) && CommonUtils.isNotBlank(identifying)) {
                    if (!agreeCheckBox.isChecked()) {
                        DialogUtils.showToast(this, "请同意用户使用协议");
                        return;
                    }
                    bundle.putString("mobile", phone);
                    bundle.putString("identifying", identifying);
                    // Only the mobile number and the code are posted here; the password is added
                    // by Regist2Activity's request to the same URL.
                    postRequest(ApiUrls.REGISTER_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

                        @Override
                        public Context getContext() {
                            return RegistActivity.this;
                        }

                        @Override
                        public int checkErrorCode(int error) {
                            // For code 2024 this replaces the base handler's value with 0.
                            // onResult treats 2024 like 200.
                            int SHOULD_SHOW_MSG = super.checkErrorCode(error);
                            if (error == 2024) {
                                SHOULD_SHOW_MSG = 0;
                            }
                            return SHOULD_SHOW_MSG;
                        }

                        @Override
                        public void onResult(JSONObject data, int code, int errorLevel) {
                            // Both 200 and 2024 open Regist2Activity with the phone number and
                            // code, and super.onResult still runs afterwards for every code.
                            if (200 == code || code == 2024) {
                                RegistActivity.this.startActivityForResultWithExtras(Regist2Activity.class, bundle, REQUEST_REGIST2);
                            }
                            super.onResult(data, code, errorLevel);
                        }
                    }), "mobile", phone, "identifying", identifying);
                } else {
                    DialogUtils.showMessageWithListener(this,
                            "请输入正确的手机号及验证码", DialogUtils.getNoOpListener());
                }
                break;
            case R.id.regist_protocol:
                // Opens the user protocol page in WebViewActivity with a fixed title and a URL
                // built on ApiUrls.BASE_URL.
                Bundle protocolExtras = new Bundle();
                protocolExtras.putString(WebViewActivity.EXTRA_TITLE_KEY, "用户协议");
                protocolExtras.putString(WebViewActivity.EXTRA_URL_KEY, ApiUrls.BASE_URL +
                        "pages/jsp/xstLicense.html");
                startActivityWithExtras(WebViewActivity.class, protocolExtras, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 处理设置密码页面返回的结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for any other request code are ignored.
        switch (requestCode) {
            case REQUEST_REGIST2:
                // Only a RESULT_SUCCESS result is forwarded, together with its intent carrying "mobile".
                // Any other result leaves this page open.
                if (resultCode == RESULT_SUCCESS) {
                    setResult(resultCode, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

}
