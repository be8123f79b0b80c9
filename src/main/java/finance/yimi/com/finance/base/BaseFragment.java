/*
 * Base fragment for the app's screens: it starts other activities through explicit Intents, can
 * gate a screen behind a login check, and builds Handlers that pass their messages to a subclass
 * hook. When a subclass returns true from requiresLogin, each onResume asks UserManager to check
 * the server session. If the callback gets a null user, LoginActivity is opened for a result under
 * loginRequestCode. onActivityResult then calls onLoginSucceeded only when that request comes back
 * with BasicActivity.RESULT_SUCCESS.
 */
package finance.yimi.com.finance.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.utils.UserCallback;
import finance.yimi.com.finance.utils.UserManager;

public class BaseFragment extends Fragment {
    /**
     * Public, static and not final, so a change made anywhere applies to every fragment.
     */
    public static int SHORT_DELAY = 200;
    public static int LONG_DELAY = 500;

    /**
     * A final int set from a constant is a compile-time constant, which is what lets
     * onActivityResult use it as a case label.
     */
    protected final int loginRequestCode = 9999;
    protected final int refreshRequestCode = 9998;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Defaults to false, so onResume skips the session check unless a subclass overrides this.
     */
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requiresLogin()) {
            UserManager.checkServerSession(this.getContext(), new UserCallback() {
                @Override
                public void process(User data) {
                    // Only a null user leads to the login page; a non-null user changes nothing
                    // here.
                    if (data == null) {
                        BaseFragment.this.startPageForResult(LoginActivity.class, null, loginRequestCode);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onInitData() {

    }

    public void onReleaseData() {

    }

    public void startOtherActivity(Class<?> cls) {
        startPage(cls, null);
    }

    public void startPage(Class<?> cls, Bundle bundle) {
        startPageWithFinish(cls, bundle, false);
    }

    public void startPageWithFinish(Class<?> cls, Bundle bundle, boolean finish) {
        // A detached fragment has no activity to build the Intent from, so the call quietly does
        // nothing.
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);

        // The host activity is finished only after the new page has been launched.
        if (finish) {
            getActivity().finish();
        }
    }

    public void startPageForResult(Class<?> cls, Bundle bundle, int requestCode) {
        // Any exception while building or launching the Intent is printed and swallowed, so the
        // caller gets no sign that the page never opened.
        try {
            Intent intent = new Intent();
            intent.setClass(getActivity(), cls);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivityForResult(intent, requestCode);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only a login that succeeded answers RESULT_SUCCESS; a cancelled one is no success.
            case loginRequestCode:
                if (resultCode == BasicActivity.RESULT_SUCCESS) {
                    onLoginSucceeded();
                }
                break;
        }
    }

    protected void onLoginSucceeded() {

    }

    /**
     * Throws unless overridden, so any Handler from createHandler needs a subclass that implements
     * this.
     */
    protected void onMessage(Message message) {
        throw new RuntimeException("You need overwrite handlerMessage method!");
    }

    public Handler createHandler() {
        // The no-argument Handler binds to the looper of the thread that calls createHandler, so
        // that thread must have one, such as the main thread.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        };
    }
}
