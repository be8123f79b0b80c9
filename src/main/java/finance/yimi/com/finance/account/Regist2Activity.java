/*
 * Second registration step: it takes the mobile number and SMS code passed in by the caller and
 * lets the user enter a password, which a toggle can show or hide, then submits all three values
 * to the register endpoint. A FormValidator watches the password field and is the submit button's
 * click listener. The regist_finish branch of onClick checks the password length and posts the
 * request. On a 200 reply a toast is shown, and a delayed MSG_REGIST_SUCCESS message makes
 * handlerMessage return "mobile" to the caller and close the page.
 */
package finance.yimi.com.finance.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.validation.ValidatorUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 设置密码
 */
public class Regist2Activity extends BasicActivity implements View.OnClickListener {
    /**
     * Message id posted to this activity's own handler 1000 ms after a 200 reply. handlerMessage
     * reacts to it by setting the result and finishing.
     */
    static final int MSG_REGIST_SUCCESS = 1020;
    private final String TAG = Regist2Activity.class.getSimpleName();

    /**
     * 输入框
     */
    private EditText passwordEditText = null;
    /**
     * Read from the "mobile" extra in onCreate, sent with the register request and handed back in
     * the result. It stays null if the intent has no extras.
     */
    private String mobile = null;
    /**
     * 短信验证码
     */
    private String identifying = null;

    /**
     * 设置密码是否可读
     */
    public boolean passwordVisible = false;
    /**
     * 密码是否可读显示button
     */
    public ImageView passwordToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist2_activity);
        // Both values stay null when the launching intent has no extras. RegistActivity supplies
        // them under the keys "mobile" and "identifying".
        if (getIntent().getExtras() != null) {
            mobile = getIntent().getExtras().getString("mobile");
            identifying = getIntent().getExtras().getString("identifying");
        }
        // The click handlers use passwordToggle and passwordEditText, which initViews assigns
        // later in this same onCreate, before any click can be delivered.
        bindClickListeners();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     *  绑定监听
     */
    private void bindClickListeners() {
        findViewById(R.id.show_password).setOnClickListener(this);
    }

    /**
     *  初始化视图
     */
    private void initViews() {
        setDefaultReturn();
        setTitle("设置密码");
        passwordToggle = (ImageView) findViewById(R.id.show_password);
        passwordEditText = (EditText) findViewById(R.id.regist_code);
        View submitButton = findViewById(R.id.regist_finish);
        // Only the password field is validated. The same FormValidator receives the field's text
        // changes and the submit button's clicks, and refresh() runs once after both are attached.
        ArrayList<Validator> validators = new ArrayList<Validator>();
        FormValidator validator = new FormValidator(submitButton, this, ValidatorUtils
                .addTextValidator(validators, passwordEditText));
        passwordEditText.addTextChangedListener(validator);
        submitButton.setOnClickListener(validator);
        validator.refresh();
    }

    @Override
    public View[] getLoadingViews() {
        // Only the password field is handed to the base class as a loading view.
        return new View[]{passwordEditText};
    }

    /**
     *  处理消息
     */
    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
        switch (msg.what) {
            case MSG_REGIST_SUCCESS:
                // RegistActivity passes a result on and closes itself only when the result code
                // equals RESULT_SUCCESS, so the code and the "mobile" extra must stay as they are.
                Intent result = new Intent();
                result.putExtra("mobile", mobile);
                setResult(RESULT_SUCCESS, result);
                finish();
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
            // 点击事件控制密码可读显示
            case R.id.show_password:
                // The flag starts false, so the first tap makes it true and switches to the
                // visible icon and input type. The next tap switches back.
                passwordVisible = !passwordVisible;
                if(!passwordVisible){
                    passwordToggle.setImageResource(R.mipmap.password_gone);
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Moves the cursor back to the end of the text after the input type change, so
                    // typing goes on after the last character.
                    passwordEditText.setSelection(passwordEditText.getText().length());
                }else{
                    passwordToggle.setImageResource(R.mipmap.password_visiable);
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordEditText.setSelection(passwordEditText.getText().length());
                }
                break;
            case R.id.regist_finish:
                // 键盘收回
                hideKeyboard();
                // The length is checked only when the trimmed text is not blank. For example, 5
                // characters shows the dialog and returns without a request, 16 passes, and 17 is
                // rejected.
                String pwd = getTrimmedText(passwordEditText);
                if(CommonUtils.isNotBlank(pwd)){
                    if(pwd.length() < 6 || pwd.length() > 16){
                        // Dismissing the dialog clears the field and focuses it, so the user
                        // starts the password again.
                        DialogUtils.showMessageWithListener(this, "密码必须是6-16位", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //清空EditText的信息
                                passwordEditText.setText("");
                                //聚焦
                                passwordEditText.requestFocus();
                            }
                        });
                        return;
                    }
                }
                // The values after the listener are sent as key/value pairs, with the password
                // trimmed again. The reply goes through the anonymous handler below.
                postRequest(ApiUrls.REGISTER_URL,  VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                    @Override
                    public Context getContext() {
                        return Regist2Activity.this;
                    }

                    @Override
                    public int checkErrorCode(int error) {
                        // For code 2003 this replaces the base handler's value with 0. onResult
                        // shows its own dialog for that code.
                        int SHOULD_SHOW_MSG = super.checkErrorCode(error);
                        if (error == 2003) {
                            SHOULD_SHOW_MSG = 0;
                        }
                        return SHOULD_SHOW_MSG;
                    }
                    @Override
                    public void onResult(JSONObject data, int code, int errorLevel) {
                        // For 200 the toast is shown first and the close is delayed by 1000 ms, so
                        // the page stays open while the toast is visible. Execution then also
                        // reaches super.onResult.
                        if(code == 200 ){
                            DialogUtils.showToast(Regist2Activity.this, "注册成功！");
                            Regist2Activity.this.getHandler().sendEmptyMessageDelayed(MSG_REGIST_SUCCESS,1000);
                        }else if (code == 2003){
                            // optString yields an empty string when the reply has no "error"
                            // field. The return below skips the base handler for this code.
                            final String err = data.optString("error");
                            DialogUtils.showMessageWithListener(Regist2Activity.this, err, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //清空EditText的信息
                                    passwordEditText.setText("");
                                    //聚焦
                                    passwordEditText.requestFocus();
                                }
                            });
                            return;
                        }
                       // Every code other than 2003 reaches the base handler here, including 200
                       // after its own steps.
                       super.onResult(data,code,errorLevel);
                    }
                    }), "mobile", mobile, "identifying", identifying, "password", getTrimmedText(passwordEditText));
                break;
            default:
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
