/*
 * Profile tab whose two text views come from the stored user and a server check. refresh reads the
 * user from UserManager, shows the name or the login label and clears the ID text. For a logged-in
 * user it then calls checkIdCard(false). Tapping the ID row calls checkIdCard(true). Screens
 * started with refreshRequestCode come back through onActivityResult, and onLoginSucceeded also
 * calls refresh. onCreateView must set both views before refresh runs.
 */
package finance.yimi.com.finance.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.account.BindIdcardActivity;
import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.activity.message.MessageListActivity;
import finance.yimi.com.finance.activity.service.account.UserActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.UserManager;
import finance.yimi.com.finance.utils.VolleyHelper;

import org.json.JSONObject;

/**
 * 我 tab: the stored user's phone (登录 when nobody is logged in), 我的信息, 我的消息 and 绑定身份证,
 * which shows the bound (masked) ID number or opens the binding screen. What it shows is read again
 * after a login, a logout in 我的信息 and a binding (both answer RESULT_SUCCESS).
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shows the user name or the login label, and is the tap target for logging in.
     */
    private TextView phoneView;
    /**
     * Shows the ID number or 未绑定. It stays empty while the check runs, or when the check fails.
     */
    private TextView idCardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        phoneView = (TextView) view.findViewById(R.id.mine_phone);
        idCardView = (TextView) view.findViewById(R.id.mine_idcard_state);
        phoneView.setOnClickListener(this);
        view.findViewById(R.id.mine_info).setOnClickListener(this);
        view.findViewById(R.id.mine_message).setOnClickListener(this);
        view.findViewById(R.id.mine_idcard).setOnClickListener(this);
        // Fills the views right after inflation; the ID line stays empty until the check returns.
        refresh();
        return view;
    }

    private void refresh() {
        User user = UserManager.getInstance().getUser(getActivity());
        phoneView.setText(user != null ? user.getUserName() : getString(R.string.login));
        // Cleared first, so the previous user's ID does not linger after a logout or while the new
        // check runs.
        idCardView.setText("");
        if (user != null) {
            checkIdCard(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_phone:
                // Tapping the phone does nothing when a user is already logged in.
                if (UserManager.getInstance().getUser(getActivity()) == null) {
                    // This request code is not refreshRequestCode, so onActivityResult below
                    // ignores it; the refresh after a login comes through onLoginSucceeded.
                    startPageForResult(LoginActivity.class, null, loginRequestCode);
                }
                break;
            case R.id.mine_info:
                startPageForResult(UserActivity.class, null, refreshRequestCode);
                break;
            case R.id.mine_message:
                startOtherActivity(MessageListActivity.class);
                break;
            case R.id.mine_idcard:
                checkIdCard(true);
                break;
        }
    }

    /**
     * Shows the bound ID number; with none bound, openBinding opens the binding screen.
     */
    private void checkIdCard(final boolean openBinding) {
        // Captured as a final local for the handler's getContext; the cast requires a
        // BasicActivity host.
        final BasicActivity host = (BasicActivity) getActivity();
        VolleyHelper.requestJson(host, ApiUrls.CHECK_ID_CARD_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return host;
            }

            @Override
            public void onResult(JSONObject jsonObject, int errorCode, int errorLevel) {
                super.onResult(jsonObject, errorCode, errorLevel);
                // Any other code leaves the ID text as refresh left it, which is empty.
                if (200 != errorCode) {
                    return;
                }
                // optInt returns 0 when is_bind is missing or not numeric, so such a response
                // counts as not bound.
                if (jsonObject.optInt("is_bind") == 1) {
                    idCardView.setText(jsonObject.optString("id_number"));
                } else {
                    idCardView.setText("未绑定");
                    // Only a tap opens the binding screen; the automatic check from refresh only
                    // sets the label.
                    if (openBinding) {
                        // Started with refreshRequestCode, so a successful binding refreshes the
                        // tab through onActivityResult.
                        startPageForResult(BindIdcardActivity.class, null, refreshRequestCode);
                    }
                }
            }
        }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and any result other than RESULT_SUCCESS, leave the screen
        // unchanged.
        if (requestCode == refreshRequestCode && resultCode == BasicActivity.RESULT_SUCCESS) {
            refresh();
        }
    }

    @Override
    protected void onLoginSucceeded() {
        refresh();
    }
}
