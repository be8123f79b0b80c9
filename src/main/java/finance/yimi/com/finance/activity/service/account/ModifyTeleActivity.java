/*
 * Lets a logged-in user replace their account's phone number with a number confirmed by a code
 * sent by SMS. startForResult first fetches a key and a time with flag 2, then opens this page
 * with them as extras. onCreate stores them, and they sign the send-code request together with the
 * typed number. After a 200 reply to that request, a 60-step countdown runs through repeated
 * msgCountdownTick handler messages and blocks resending. Submitting posts the number and the
 * code; on 200 the stored user's name becomes the new number and the page closes one second later.
 */
package finance.yimi.com.finance.activity.service.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.crypto.SignUtils;
import finance.yimi.com.finance.utils.UserManager;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.validation.ValidatorUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 修改手机号码页面
 */
public class ModifyTeleActivity extends BasicActivity implements View.OnClickListener {

    private final String tag = ModifyTeleActivity.class.getSimpleName();

    /**
     * Handler message code that sets RESULT_SUCCESS and finishes; it is posted one second after a
     * successful change.
     */
    static final int msgTeleSaved = 1030;

    private EditText phoneInput = null;
    private EditText codeInput = null;
    private TextView sendCodeButton = null;

    /**
     * Filled from the "key" and "time" extras that startForResult passes. Both stay null if the
     * page is opened without extras.
     */
    private String signKey = null;
    private String timestamp = null;

    /**
     * Each message of this code advances the send-code countdown by one second and posts the next
     * one until the count runs out.
     */
    private static final int msgCountdownTick = 1031;
    /**
     * 倒计时已经过的秒数
     */
    int elapsedSeconds = 0;

    /**
     * 验证码间隔60秒
     */
    int countdownSeconds = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_tele);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            signKey = bundle.getString("key");
            timestamp = bundle.getString("time");
        }
        initViews();
    }

    /**
     * Opens this page for a result with the flag-2 key and time its code request is signed with,
     * as LoginActivity opens the register and find-password pages.
     */
    public static void startForResult(final BasicActivity from, final int requestCode) {
        // The page opens only when this pre-request answers 200; for any other result code this
        // handler opens nothing.
        from.postRequest(ApiUrls.MOBILE_VERIFY_KEY_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return from;
            }

            @Override
            public void onResult(JSONObject jsonObject, int resultCode, int errorLevel) {
                if (resultCode == 200) {
                    Bundle bundle = new Bundle();
                    bundle.putString("key", jsonObject.optString("key"));
                    bundle.putString("time", jsonObject.optString("time"));
                    from.startActivityForResultWithExtras(ModifyTeleActivity.class, bundle, requestCode);
                }
            }
        }), "flag", "2");
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        setDefaultReturn();
        setTitle("更改手机号");

        phoneInput = (EditText) findViewById(R.id.modify_tele);
        codeInput = (EditText) findViewById(R.id.modify_code);
        sendCodeButton = (TextView) findViewById(R.id.modify_codeButton);
        sendCodeButton.setOnClickListener(this);

        View submitBtn = findViewById(R.id.modify_tele_btn);

        ArrayList<Validator> validatorList = new ArrayList<>();

        // One form validator watches both the phone and code fields and takes the submit button's
        // clicks, passing them on to this activity's onClick.
        FormValidator formValidator = new FormValidator(submitBtn, this,
                ValidatorUtils.addTextValidator(ValidatorUtils.addTextValidator(validatorList, phoneInput), codeInput));
        phoneInput.addTextChangedListener(formValidator);
        codeInput.addTextChangedListener(formValidator);

        submitBtn.setOnClickListener(formValidator);

        formValidator.refresh();

        // A second watcher enables the send-code button only for a non-blank text that passes
        // isPhoneNumber after trimming. It can re-enable the button during a countdown, so onClick
        // also checks elapsedSeconds before sending.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean validPhone = CommonUtils.isNotBlank(editable.toString());
                if (validPhone) {
                    validPhone = CommonUtils.isPhoneNumber(editable.toString().trim());
                }

                if (validPhone) {
                    sendCodeButton.setTextColor(getResources().getColor(R.color.bottom_active));
                    sendCodeButton.setEnabled(true);
                } else {
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setTextColor(getResources().getColor(R.color.bottom_inactive));
                }
            }
        });
    }

    @Override
    public View[] getLoadingViews() {
        return new View[]{phoneInput, codeInput, findViewById(R.id.modify_tele_btn)};
    }

    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
        switch (msg.what) {
            case msgTeleSaved:
                Intent intent = new Intent();
                setResult(BasicActivity.RESULT_SUCCESS, intent);
                finish();
                break;
            case msgCountdownTick:
                // Remaining time is countdownSeconds - elapsedSeconds. The first tick arrives with
                // elapsedSeconds at 1, so it shows 59 and moves to 2; the tick that shows 1 moves
                // it to 60. The next tick finds 0 left and resets. The button text therefore runs
                // 60 down to 1, and each tick disables the button again.
                if (countdownSeconds - elapsedSeconds > 0) {
                    sendCodeButton.setText("发送验证码[" + (countdownSeconds - (elapsedSeconds++)) + "秒]");
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setTextColor(getResources().getColor(R.color.bottom_inactive));
                    getHandler().sendEmptyMessageDelayed(msgCountdownTick, 1000);
                } else {
                    // Resetting elapsedSeconds to 0 lets the next tap send again. The button is
                    // enabled here whatever the phone field holds, so the tap path checks the
                    // number again.
                    elapsedSeconds = 0;
                    sendCodeButton.setText("发送验证码");
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setTextColor(getResources().getColor(R.color.bottom_active));
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.modify_codeButton:
                // elapsedSeconds is non-zero for the whole countdown, so taps during it send
                // nothing, even if the phone watcher has enabled the button.
                if (sendCodeButton.isEnabled() && elapsedSeconds == 0) {
                    final String phone = getTrimmedText(phoneInput);
                    if (CommonUtils.isPhoneNumber(phone)) {
                        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                            @Override
                            public Context getContext() {
                                return ModifyTeleActivity.this;
                            }

                            @Override
                            public void onResult(JSONObject jsonObject, int errorNo, int errorLevel) {
                                if (200 == errorNo && elapsedSeconds == 0) {
                                    // The countdown starts only after the server answers 200, and
                                    // only once when two taps were answered. This first step shows
                                    // 60 and sets elapsedSeconds to 1.
                                    sendCodeButton.setText("发送验证码[" + (countdownSeconds - (elapsedSeconds++)) + "秒]");
                                    sendCodeButton.setEnabled(false);
                                    sendCodeButton.setTextColor(ModifyTeleActivity.this.getResources().getColor(R.color.bottom_inactive));
                                    ModifyTeleActivity.this.getHandler().sendEmptyMessageDelayed(msgCountdownTick, 1000);
                                }
                                super.onResult(jsonObject, errorNo, errorLevel);
                            }
                        });
                        // The signature input is the stored key, then the time, then the trimmed
                        // phone, joined without separators. The result goes out under the
                        // parameter name "signture", beside flag "2", the same flag startForResult
                        // used to fetch the key.
                        String signString = signKey + timestamp + phone;
                        String signed = SignUtils.sign(signString);
                        postRequest(ApiUrls.MOBILE_VERIFY_URL, listener, "mobile", phone, "flag", "2", "signture", signed);
                    } else {
                        DialogUtils.showMessage(this, "请输入正确的手机号码");
                    }
                }
                break;
            case R.id.modify_tele_btn:
                hideKeyboard();

                final String phoneNumber = getTrimmedText(phoneInput);
                String code = getTrimmedText(codeInput);

                // Only the phone format is checked here. The code field's own check is left to the
                // form validator that gates the submit button.
                if (!CommonUtils.isPhoneNumber(phoneNumber)) {
                    DialogUtils.showMessage(this, "必须为正确的手机号码");
                } else {

                    Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                        @Override
                        public Context getContext() {
                            return ModifyTeleActivity.this;
                        }

                        @Override
                        public void onResult(JSONObject jsonObject, int errorNo, int errorLevel) {
                            if (errorNo == 200) {
                                DialogUtils.showToast(ModifyTeleActivity.this, "更改手机号成功！");
                                // The stored user's name is overwritten with the new number, and
                                // UserActivity shows getUserName as the phone when it refreshes
                                // after this page returns.
                                User user = UserManager.getInstance().getUser(getContext());
                                user.setUserName(phoneNumber);
                                UserManager.getInstance().saveUser(getContext(), user);

                                // The one-second delay lets the toast show before msgTeleSaved
                                // sets RESULT_SUCCESS and closes the page.
                                ModifyTeleActivity.this.getHandler().sendEmptyMessageDelayed(msgTeleSaved, 1000L);
                            }
                        }
                    });
                    postRequest(ApiUrls.CHANGE_MOBILE_URL, listener, "mobile", phoneNumber, "identifying", code);
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
