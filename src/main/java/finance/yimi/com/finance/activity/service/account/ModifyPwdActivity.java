/*
 * Lets a logged-in user change their password: three fields for the current, new and confirmed
 * password are checked locally, then sent to the server. bindViews hooks a FormValidator to all
 * three fields and the submit button; a submit click reaches onClick, which checks lengths and the
 * match before posting the old and new values. The server reply is handled in the anonymous
 * handler inside onClick: a 200 posts a delayed message to handlerMessage, which sets
 * RESULT_SUCCESS and closes the page, while error codes 2031 and 2003 clear fields for another
 * try.
 */
package finance.yimi.com.finance.activity.service.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;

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
 * 修改密码页面。
 */
public class ModifyPwdActivity extends BasicActivity implements View.OnClickListener {

    private final String tag = ModifyPwdActivity.class.getSimpleName();

    private EditText currentPwdInput = null;
    private EditText newPwdInput = null;
    private EditText confirmPwdInput = null;

    /**
     * Handler message code for a saved password; onResult posts it with a one-second delay so the
     * success toast appears while the page is still open.
     */
    static final int msgPwdSaved = 1020;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_pwd);
        initTitle();
        // Runs after setContentView because bindViews looks its fields up by id in the inflated
        // layout.
        bindViews();
    }

    private void initTitle() {
        setDefaultReturn();
        setTitle("修改密码");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void bindViews() {
        currentPwdInput = (EditText) findViewById(R.id.modify_pwd_current);
        newPwdInput = (EditText) findViewById(R.id.modify_pwd);
        confirmPwdInput = (EditText) findViewById(R.id.modify_pwd_confirm);

        View submitBtn = findViewById(R.id.modify_pwd_btn);

        ArrayList<Validator> validatorList = new ArrayList<>();

        // addTextValidator returns the list it was given, so the nested calls build one list
        // holding a text validator for the current, new and confirm fields, in that order.
        FormValidator formValidator = new FormValidator(submitBtn, this,
                ValidatorUtils.addTextValidator(ValidatorUtils.addTextValidator(ValidatorUtils.addTextValidator(validatorList,
                        currentPwdInput), newPwdInput), confirmPwdInput));
        currentPwdInput.addTextChangedListener(formValidator);
        newPwdInput.addTextChangedListener(formValidator);
        confirmPwdInput.addTextChangedListener(formValidator);

        // Submit clicks go to the form validator, which was built with this activity as its
        // listener; the modify_pwd_btn case in onClick does the actual work.
        submitBtn.setOnClickListener(formValidator);

        // Sets the submit button's starting state from the still-empty fields rather than waiting
        // for the first text change.
        formValidator.refresh();
    }

    @Override
    public View[] getLoadingViews() {
        return new View[]{currentPwdInput, newPwdInput, confirmPwdInput,
                findViewById(R.id.modify_pwd_btn)};
    }

    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
        // Only msgPwdSaved is handled here; every other message is left to
        // BasicActivity.handlerMessage, which is called first.
        switch (msg.what) {
            case msgPwdSaved:
                Intent intent = new Intent();
                setResult(BasicActivity.RESULT_SUCCESS, intent);
                finish();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.modify_pwd_btn:
                hideKeyboard();

                // Values are trimmed before checking and sending, so a password typed with leading
                // or trailing spaces is sent without them.
                final String pwdOld = getTrimmedText(currentPwdInput);
                final String pwdNew = getTrimmedText(newPwdInput);
                String pwdNewConfirm = getTrimmedText(confirmPwdInput);

                // Checks run in a fixed order and only the first failure is reported. A blank
                // field passes the length checks, since each one first requires isNotBlank.
                // Example: a 5-character current password shows the 6~16 message here and clears
                // only the current field.
                if (CommonUtils.isNotBlank(pwdOld) && (pwdOld.length() < 6 || pwdOld.length() > 16)) {
                    DialogUtils.showMessage(this, "密码必须是6~16位");
                    currentPwdInput.setText("");
                    currentPwdInput.requestFocus();

                } else if (CommonUtils.isNotBlank(pwdNew) && (pwdNew.length() < 6 || pwdNew.length() > 16)) {
                    // Unlike the first check, the fields are cleared in the dialog's click
                    // listener. Both new-password fields are emptied so they start over together.
                    DialogUtils.showMessageWithListener(this, "密码必须是6~16位", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            newPwdInput.setText("");
                            confirmPwdInput.setText("");
                            newPwdInput.requestFocus();
                        }
                    });
                } else if (!pwdNew.equals(pwdNewConfirm)) {
                    // Reached only when both new values have valid lengths or are blank. Example:
                    // "abcdef" and "abcdeg" differ, so both fields are cleared once the dialog is
                    // dismissed.
                    DialogUtils.showMessageWithListener(this, "两次密码输入不一致，请重新输入", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            newPwdInput.setText("");
                            confirmPwdInput.setText("");
                            newPwdInput.requestFocus();
                        }
                    });
                } else if (CommonUtils.isNotBlank(pwdNewConfirm) && (pwdNewConfirm.length() < 6 || pwdNewConfirm.length() > 16)) {
                    // Runs only after the equality check passed, so pwdNewConfirm holds the same
                    // text as pwdNew here.
                    DialogUtils.showMessageWithListener(this, "密码必须是6~16位", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            newPwdInput.setText("");
                            confirmPwdInput.setText("");
                            confirmPwdInput.requestFocus();
                        }
                    });
                } else {
                    // Only this last branch, where every check passed, sends a request.
                    Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                        @Override
                        public Context getContext() {
                            return ModifyPwdActivity.this;
                        }

                        @Override
                        public int checkErrorCode(int errorNo) {
                            // For error 2003 this returns 0 instead of the base handler's value;
                            // every other code keeps the base result. onResult below then shows
                            // the server's own error text for 2003.
                            int retCode = super.checkErrorCode(errorNo);
                            return errorNo == 2003 ? 0 : retCode;
                        }

                        @Override
                        public void onResult(JSONObject jsonObject, int errorNo, int errorLevel) {
                            // On 200 the toast shows at once and the page closes one second later
                            // through msgPwdSaved.
                            if (errorNo == 200) {
                                DialogUtils.showToast(ModifyPwdActivity.this, "修改密码成功！");
                                ModifyPwdActivity.this.getHandler().sendEmptyMessageDelayed(msgPwdSaved, 1000L);

                            } else if (2031 == errorNo) {
                                // On error 2031 only the current-password field is cleared and
                                // focused; the new values stay in place.
                                currentPwdInput.setText("");
                                currentPwdInput.requestFocus();
                            } else if (errorNo == 2003) {
                                // optString returns an empty string when the reply has no "error"
                                // key, so the dialog can open with no text.
                                String error = jsonObject.optString("error");
                                DialogUtils.showMessageWithListener(ModifyPwdActivity.this, error, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        newPwdInput.setText("");
                                        confirmPwdInput.setText("");
                                        newPwdInput.requestFocus();
                                    }
                                });
                            }
                        }
                    });

                    // postRequest takes the form fields as alternating name and value arguments.
                    // The confirm field is not sent, since it was only compared locally.
                    postRequest(ApiUrls.CHANGE_PASSWORD_URL, listener, "old_password", pwdOld, "new_password", pwdNew);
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
