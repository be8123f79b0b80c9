/*
 * Signs a user in with phone number and password, and opens registration and password recovery.
 * Login posts the account, password, device token and current location string. On a 200 result it
 * saves the returned fields and the typed password as the current User and records the login time.
 * It then registers the user with MarsSdk under a signed parameter set and closes the screen with
 * RESULT_SUCCESS. The register and forgot-password links first fetch a key and time from the
 * server and pass them to the next screen, whose result can prefill the username. When the screen
 * is launched with FLAG_RETURN set, every finish also brings MainActivity to the front.
 */
package finance.yimi.com.finance.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quabevik.libmarsview.MarsSdk;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.MainActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.service.LocationHelper;
import finance.yimi.com.finance.crypto.SignUtils;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.HeaderUtils;
import finance.yimi.com.finance.utils.MarsInfoBuilder;
import finance.yimi.com.finance.utils.SettingsStore;
import finance.yimi.com.finance.utils.UserManager;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.validation.ValidatorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BasicActivity implements View.OnClickListener {
    private final String TAG = LoginActivity.class.getSimpleName();

    static final int REQUEST_LOGIN = 1000;

    /**
     * Boolean extra read in onCreate; when true, finish() restarts MainActivity.
     */
    public static final String FLAG_RETURN = "flag_return";

    /**
     * Request codes for the two child screens; onActivityResult treats both the same way.
     */
    private static final int REQUEST_REGISTER = 1001;
    private static final int REQUEST_FIND_PASSWORD = 1002;

    private EditText usernameInput = null;
    private EditText passwordInput = null;
    public ImageView showPasswordButton;
    public ImageView clearPasswordButton;

    public boolean passwordVisible = false;

    private boolean returnToMain = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        initListeners();
        initViews();
        // The flag is read after the views are set up, and stays false when the extra is missing
        // or the intent has no extras.
        if (getIntent().getExtras() != null) {
            returnToMain = getIntent().getExtras().getBoolean(LoginActivity.FLAG_RETURN, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initListeners() {
        View registButton = findViewById(R.id.login_to_register);
        registButton.setOnClickListener(this);

        View forgetButton = findViewById(R.id.login_forget_password);
        forgetButton.setOnClickListener(this);
    }

    @Override
    public void finish() {
        // Runs on every finish, including the one after a successful login, and starts
        // MainActivity with NEW_TASK and CLEAR_TOP so activities above an existing MainActivity
        // are cleared.
        if (returnToMain) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.finish();
    }

    private void initViews() {
        setTitle(getString(R.string.login));
        setDefaultReturn();
        usernameInput = (EditText) findViewById(R.id.login_username);
        passwordInput = (EditText) findViewById(R.id.login_password);
        showPasswordButton = (ImageView)findViewById(R.id.show_password);
        clearPasswordButton = (ImageView)findViewById(R.id.clear_password);
        // The clear button starts hidden and is shown only while the password field has focus and
        // holds text, kept in step by the focus listener and the text watcher below.
        clearPasswordButton.setVisibility(View.INVISIBLE);

        showPasswordButton.setOnClickListener(this);
        clearPasswordButton.setOnClickListener(this);

        // Forces the hidden-password state at start so the flag, icon and input type agree.
        this.passwordVisible = false;
        showPasswordButton.setImageResource(R.mipmap.password_gone);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        View loginButton = findViewById(R.id.login);

        ArrayList<Validator> validators = new ArrayList<Validator>();
        // The login button's listener is the validator, so login() runs only if the validator
        // forwards the click to this activity; both fields are registered with it.
        FormValidator validator = new FormValidator(loginButton, this,
                ValidatorUtils.addTextValidator(ValidatorUtils.addTextValidator(validators, this.usernameInput),
                this.passwordInput));

        usernameInput.addTextChangedListener(validator);
        passwordInput.addTextChangedListener(validator);
        loginButton.setOnClickListener(validator);
        validator.refresh();
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && LoginActivity.this.passwordInput.getText().toString().length() > 0) {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The focus check keeps the button hidden when text changes while another view has
                // focus.
                if (CommonUtils.isNotBlank(s.toString()) && passwordInput.hasFocus()) {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public View[] getLoadingViews() {
        return new View[]{usernameInput, passwordInput};
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void login() {
        final String account = getTrimmedText(usernameInput);
        final String password = getTrimmedText(passwordInput);
        boolean validPhone = false;
        // Only the phone format is checked in this method; the password is sent as typed, after
        // trimming.
        validPhone = CommonUtils.isPhoneNumber(account);
        if (!validPhone) {
            DialogUtils.showMessageWithListener(this, "请输入正确的手机号", DialogUtils.getNoOpListener());
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("password", password);
        params.put("device_token", HeaderUtils.getDeviceToken(this));
        // The location string is taken from the LocationHelper singleton at the moment of the tap.
        params.put("coordinate", LocationHelper.getInstance().getLocationString());
        postRequest(ApiUrls.LOGIN_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler(){

            @Override
            public Context getContext() {
                return LoginActivity.this;
            }

            @Override
            public void onResult(JSONObject jsonObject, int resultCode, int errorLevel) {
                // Only 200 is handled; other results take no action in this method, and
                // super.onResult is not called.
                if (200 == resultCode) {
                    User user = new User();
                    user.setAccount(jsonObject.optString("account"));
                    user.setUserName(jsonObject.optString("mobile"));
                    user.setUserId(jsonObject.optString("user_id"));
                    // The stored password is the trimmed text the user typed, not a value from the
                    // response.
                    user.setPassword(password);
                    user.setUserToken(jsonObject.optString("user_token"));
                    user.setAvatar(jsonObject.optString("avatar"));
                    UserManager.getInstance().saveUser(LoginActivity.this, user);
                    // Saved as milliseconds since the epoch under last_login_time.
                    SettingsStore.getInstance(this.getContext()).putLong("last_login_time", System.currentTimeMillis());
                    LoginActivity.this.setResult(RESULT_SUCCESS);
                    DialogUtils.showToast(getContext(), "登录成功");

                    String userName = user.getUserName();
                    String userId = user.getUserId();

                    // This map shadows the request parameters. channel, phoneNumber (the mobile
                    // field from the response) and userId are signed with
                    // MarsInfoBuilder.SIGN_KEY. The signature is lowercased before it is passed to
                    // MarsSdk.setUserInfo with the same id and phone.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("channel", MarsInfoBuilder.CHANNEL);
                    params.put("phoneNumber",userName);
                    params.put("userId",userId);
                    MarsSdk.setUserInfo(userId,userName,SignUtils.sign(params,MarsInfoBuilder.SIGN_KEY).toLowerCase());

                    // finish() also honours FLAG_RETURN, so a login started with that flag ends on
                    // MainActivity.
                    finish();
                }
            }
        }), params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.show_password:
            // Same toggle as in FindPasswordActivity: icon and input type follow the flag, and the
            // cursor moves to the end after the type change.
            passwordVisible = this.passwordVisible ? false : true;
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
        case R.id.clear_password:
            passwordInput.setText("");
            // Focus is requested after clearing so the cursor stays in the empty field.
            passwordInput.requestFocus();
            break;
        case R.id.login_to_register:
            hideKeyboard();
            // Fetches a key and time with flag 0 and passes them as extras to RegistActivity;
            // nothing opens unless the result is 200.
            postRequest(ApiUrls.MOBILE_VERIFY_KEY_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler(){
                @Override
                public Context getContext() {
                    return LoginActivity.this;
                }

                @Override
                public void onResult(JSONObject jsonObject, int resultCode, int errorLevel) {
                    if (resultCode == 200) {
                        Bundle bundle = new Bundle();
                        bundle.putString("key", jsonObject.optString("key"));
                        bundle.putString("time", jsonObject.optString("time"));
                        startActivityForResultWithExtras(RegistActivity.class, bundle, REQUEST_REGISTER);
                    }
                }
            }), "flag", "0");
            break;
        case R.id.login_forget_password:
            hideKeyboard();
            // Same key fetch with flag 3, the flag FindPasswordActivity also sends with the SMS
            // request it signs using this key and time.
            postRequest(ApiUrls.MOBILE_VERIFY_KEY_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler(){
                @Override
                public Context getContext() {
                    return LoginActivity.this;
                }

                @Override
                public void onResult(JSONObject jsonObject, int resultCode, int errorLevel) {
                    if (resultCode == 200) {
                        Bundle bundle = new Bundle();
                        bundle.putString("key", jsonObject.optString("key"));
                        bundle.putString("time", jsonObject.optString("time"));
                        startActivityForResultWithExtras(FindPasswordActivity.class, bundle, REQUEST_FIND_PASSWORD);
                    }
                }
            }), "flag", "3");
            break;
        case R.id.login:
            hideKeyboard();
            login();
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_REGISTER:
        case REQUEST_FIND_PASSWORD:
            // Both child screens return the phone number in a mobile extra on RESULT_SUCCESS, and
            // a blank value leaves the username field unchanged. For example, after a password
            // reset the reset number appears here, ready for login.
            if (BasicActivity.RESULT_SUCCESS == resultCode) {
                String phoneNum = data.getStringExtra("mobile");
                if (CommonUtils.isNotBlank(phoneNum)) {
                    usernameInput.setText(phoneNum);
                }
            }
            break;
        }
    }
}
