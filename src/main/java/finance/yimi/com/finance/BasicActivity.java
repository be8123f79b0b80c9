/*
 * Base class for app screens. On creation each screen pushes itself onto ActivityStack, and if
 * needsLogin() is true with no stored user it opens LoginActivity for a result; onActivityResult
 * then recreates or closes the screen. Title-bar helpers fill views with fixed ids from
 * ButtonConfig objects and swallow NullPointerException when the layout lacks them. Loading state
 * is posted through a main-thread Handler to handlerMessage, which toggles the progress bar and
 * the views from getLoadingViews(). The navigation and request helpers build explicit intents or
 * pass straight through to VolleyHelper.requestJson.
 */
package finance.yimi.com.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;

import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianApplyActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianApplyIIActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianApplyIIIActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianListActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianProcessActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinApplyActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinApplyIIActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinListActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinProcessActivity;
import finance.yimi.com.finance.config.VolleyErrorListener;
import finance.yimi.com.finance.utils.ActivityStack;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.UserManager;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * resolve() implements RequestCodeResolver by looking up the ACTIVITY_CODES table.
 */
public abstract class BasicActivity extends AppCompatActivity implements RequestCodeResolver {

    // 请求码
    public static final int REQUEST_REFRESH = 9999;
    /**
     * Used by onCreate when opening the login screen and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_LOGIN = 9900;
    public static final int REQUEST_CODE_PAY = 9901;
    public static final int REQUEST_CODE_BACK = 9998;

    /**
     * onActivityResult compares the login result against this value; any other code, including
     * Activity.RESULT_OK (-1), closes a screen that needs login.
     */
    public static final int RESULT_SUCCESS = 200;
    public static int maxDelay = 500;

    // 常量
    public static final int MSG_SHOW_LOADING = 1;
    /**
     * These values serve both as Message.what and as the argument to setLoadingState.
     */
    public static final int MSG_HIDE_LOADING = 2;

    /**
     * Static table shared by all screens; it is keyed by simple class name, so lookups ignore the
     * package.
     */
    private static Map<String,Integer> ACTIVITY_CODES = new HashMap<>();

    static{
        // resolve returns the values stored here unchanged, for example 2010 for
        // ZhouxinListActivity.
        ACTIVITY_CODES.put(ZhouxinActivity.class.getSimpleName() , 2000);
        ACTIVITY_CODES.put(ZhouxinListActivity.class.getSimpleName() , 2010);
        ACTIVITY_CODES.put(ZhouxinApplyActivity.class.getSimpleName() , 2020);
        ACTIVITY_CODES.put(ZhouxinApplyIIActivity.class.getSimpleName() , 2030);
        ACTIVITY_CODES.put(ZhouxinProcessActivity.class.getSimpleName() , 2040);

        ACTIVITY_CODES.put(FanxianListActivity.class.getSimpleName() , 3000);
        ACTIVITY_CODES.put(FanxianProcessActivity.class.getSimpleName() , 3010);
        ACTIVITY_CODES.put(FanxianActivity.class.getSimpleName() , 30020);
        ACTIVITY_CODES.put(FanxianApplyActivity.class.getSimpleName() , 30030);
        ACTIVITY_CODES.put(FanxianApplyIIActivity.class.getSimpleName() , 30040);
        ACTIVITY_CODES.put(FanxianApplyIIIActivity.class.getSimpleName() , 30050);
    }



    /**
     * A no-argument Handler binds to the looper of the thread creating the activity, the main
     * thread, so setLoadingState() from any thread runs handlerMessage there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Delegates to handlerMessage, so subclasses extend loading behaviour by overriding
            // that method instead of replacing the Handler.
            handlerMessage(msg);
        }
    };

    /**
     * The default left button is an icon drawn from returnback; its click hides the keyboard and
     * then closes this screen.
     */
    ButtonConfig defaultReturnButton = new ButtonConfig(R.mipmap.returnback, true, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the decor view's window token, so the keyboard is hidden even when no view has
            // focus.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                    0);
            finish();
        }
    });

    @Override
    public int resolve(String simpleClassName){
        // containsKey is checked first because get on a missing key returns null, and unboxing
        // that null into int would throw. An unknown name yields 1000.
        if(ACTIVITY_CODES.containsKey(simpleClassName))
            return ACTIVITY_CODES.get(simpleClassName);

        return 1000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the window's default background, so only the layout's own backgrounds are drawn.
        getWindow().setBackgroundDrawable(null);
        // 压入栈
        ActivityStack.getInstance().pushActivity(this);
        // The login screen opens on top while this onCreate and the subclass's onCreate keep
        // running; the outcome is handled in onActivityResult.
        if (needsLogin() && UserManager.getInstance().getUser(this) == null) {
            startActivityForResult(LoginActivity.class, REQUEST_CODE_LOGIN);
        }
    }

    /**
     * Subclasses return true to require a stored user before the screen may stay open.
     */
    protected boolean needsLogin() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with pushActivity in onCreate, so each destroyed screen removes itself from the
        // stack.
        ActivityStack.getInstance().popActivity(this);
    }

    /**
     * A blank text is still set but does not hide the title; the visibility stays as it was.
     * Without a barTitle view, the NullPointerException is only logged.
     */
    public void setTitle(String text) {
        try {
            TextView title = (TextView) findViewById(R.id.barTitle);
            title.setText(text);
            if (CommonUtils.isNotBlank(text)) {
                title.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the layout has no barTitle view.
     */
    public String getTitleText() {
        try {
            TextView title = (TextView) findViewById(R.id.barTitle);
            return title.getText().toString().trim();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Fills only the first left slot; setReturn below does exactly the same.
     */
    public void setLeft(ButtonConfig button) {
        applyLeftButtons(button, null);
    }

    public void setReturn(ButtonConfig button) {
        applyLeftButtons(button, null);
    }

    protected void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    protected void setDefaultReturn()
    {
        setLeft(defaultReturnButton);
    }

    /**
     * The icon variant sets the click on the image itself rather than on leftButton2_container, as
     * applyLeftButtons does.
     */
    public void setLeft2(ButtonConfig button) {
        if (button == null) {
            return;
        }
        try {
            if (button.isIcon) {
                ImageView image = (ImageView) findViewById(R.id.leftButton2);
                image.setBackgroundResource(button.resId);
                image.setVisibility(View.VISIBLE);
                image.setOnClickListener(button.listener);
            } else {
                // The text variant reuses leftText1, the same view as the first left text button,
                // and shows resId as a string resource; a label is never used here.
                TextView text = (TextView) findViewById(R.id.leftText1);
                text.setText(button.resId);
                text.setVisibility(View.VISIBLE);
                text.setOnClickListener(button.listener);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null view gives null, not an empty string.
     */
    protected String getTrimmedText(TextView textView) {
        return (textView == null ? null : textView.getText().toString().trim());
    }

    /**
     * 设置左边导航按钮
     *
     * @param first 第一个按钮
     * @param second 第二个按钮
     */
    public void applyLeftButtons(ButtonConfig first, ButtonConfig second) {
        // One catch wraps both slots, so a missing view for the first button also skips the
        // second.
        try {
            if (first != null) {
                if (first.isIcon) {
                    // The drawable is set as the image's background, while visibility and clicks
                    // go to the container, so the whole container area responds to taps.
                    View viewContainer = findViewById(R.id.leftButton1_container);
                    ImageView image = (ImageView) findViewById(R.id.leftButton1);
                    image.setBackgroundResource(first.resId);
                    viewContainer.setVisibility(View.VISIBLE);
                    viewContainer.setOnClickListener(first.listener);
                } else {
                    // A label given through the String constructor wins; otherwise resId is read
                    // as a string resource id.
                    TextView text = (TextView) findViewById(R.id.leftText1);
                    if (first.isTextLabel)
                        text.setText(first.label);
                    else
                        text.setText(first.resId);
                    text.setVisibility(View.VISIBLE);
                    text.setOnClickListener(first.listener);
                }
            }
            if (second != null) {
                if (second.isIcon) {
                    View viewContainer = findViewById(R.id.leftButton2_container);
                    ImageView image = (ImageView) findViewById(R.id.leftButton2);
                    image.setBackgroundResource(second.resId);
                    viewContainer.setVisibility(View.VISIBLE);
                    viewContainer.setOnClickListener(second.listener);
                } else {
                    // A text second button shares leftText1 with the first, so its label and
                    // listener replace the first one's.
                    TextView text = (TextView) findViewById(R.id.leftText1);
                    if (second.isTextLabel) {
                        text.setText(second.label);
                    } else {
                        text.setText(second.resId);
                    }
                    text.setVisibility(View.VISIBLE);
                    text.setOnClickListener(second.listener);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置右边导航按钮
     *
     * @param button 第一个按钮
     */
    public void setRight(ButtonConfig button) {
        applyRightButtons(button, null);
    }

    /**
     * The layout must contain barContainer; otherwise findViewById returns null and setVisibility
     * throws.
     */
    public void showBar() {
        View barContainer = findViewById(R.id.barContainer);
        barContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Needs barContainer just as showBar does; GONE also frees the bar's layout space.
     */
    public void hideBar() {
        View barContainer = findViewById(R.id.barContainer);
        barContainer.setVisibility(View.GONE);
    }

    /**
     * 设置右边导航按钮
     *
     * @param first 第一个按钮
     * @param second 第二个按钮
     */
    public void applyRightButtons(ButtonConfig first, ButtonConfig second) {
        // Mirrors applyLeftButtons for the right side; one catch covers both slots.
        try {
            if (first != null) {
                if (first.isIcon) {
                    View viewContainer = findViewById(R.id.rightButton1_container);
                    ImageView image = (ImageView) findViewById(R.id.rightButton1);
                    image.setBackgroundResource(first.resId);
                    viewContainer.setVisibility(View.VISIBLE);
                    viewContainer.setOnClickListener(first.listener);
                } else {
                    TextView text = (TextView) findViewById(R.id.rightText1);
                    if (first.isTextLabel)
                        text.setText(first.label);
                    else
                        text.setText(first.resId);
                    text.setVisibility(View.VISIBLE);
                    text.setOnClickListener(first.listener);
                }
            }
            if (second != null) {
                if (second.isIcon) {
                    View viewContainer = findViewById(R.id.rightButton2_container);
                    ImageView image = (ImageView) findViewById(R.id.rightButton2);
                    image.setBackgroundResource(second.resId);
                    viewContainer.setVisibility(View.VISIBLE);
                    viewContainer.setOnClickListener(second.listener);
                } else {
                    // Like the left side, a text second button reuses rightText1 and replaces the
                    // first one's text and listener.
                    TextView text = (TextView) findViewById(R.id.rightText1);
                    if (second.isTextLabel) {
                        text.setText(second.label);
                    } else {
                        text.setText(second.resId);
                    }
                    text.setVisibility(View.VISIBLE);
                    text.setOnClickListener(second.listener);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void postRequest(String url, Response.Listener<JSONObject> listener, String... params) {
        // Errors go to the shared VolleyErrorListener instance; params are passed to VolleyHelper
        // as given.
        VolleyHelper.requestJson(this, url, listener, VolleyErrorListener.getInstance(), params);
    }

    public void postRequest(String url, Response.Listener<JSONObject> listener, Map<String, String> params) {
        VolleyHelper.requestJson(this, url, listener, VolleyErrorListener.getInstance(), params);
    }

    /**
     * Use this overload when a screen handles its own request errors.
     */
    public void postRequest(String url, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener, String... params) {
        VolleyHelper.requestJson(this, url, listener, errorListener, params);
    }

    public void startOtherActivity(Class<?> clazz) {
        startActivityWithExtras(clazz, null);
    }

    public void startActivityWithExtras(Class<?> clazz, Bundle extras) {
        startActivityWithExtras(clazz, extras, false);
    }

    /**
     * startActivity runs before finish, so the new screen is launched before this one leaves the
     * back stack.
     */
    public void startActivityWithExtras(Class<?> clazz, Bundle extras, boolean finish) {
        Intent i = new Intent();
        i.setClass(this, clazz);
        if (extras != null) {
            i.putExtras(extras);
        }
        startActivity(i);
        if (finish) {
            finish();
        }
    }

    public void startActivityWithFlags(Class<?> clazz, Bundle extras, boolean finish,int flags) {
        Intent i = new Intent();
        i.setClass(this, clazz);
        // setFlags replaces any flags on the intent rather than adding to them.
        i.setFlags(flags);
        if (extras != null) {
            i.putExtras(extras);
        }
        startActivity(i);
        if (finish) {
            finish();
        }
    }

    public void startActivityForResultWithExtras(Class<?> clazz, Bundle extras, int requestCode) {
        Intent i = new Intent();
        i.setClass(this, clazz);
        if (extras != null) {
            i.putExtras(extras);
        }
        this.startActivityForResult(i, requestCode);
    }

    /**
     * onCreate uses this overload to open the login screen.
     */
    public void startActivityForResult(Class<?> clazz, int requestCode) {
        Intent i = new Intent();
        i.setClass(this, clazz);
        startActivityForResult(i, requestCode);
    }

    /**
     * One Handler per activity, bound to the main looper.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Fields are package-private and read directly by the apply and set helpers of the enclosing
     * activity.
     */
    public static class ButtonConfig {

        /**
         * resId is a drawable when isIcon is true, otherwise a string resource id; isTextLabel
         * stays false.
         */
        public ButtonConfig(int resId, boolean isIcon, View.OnClickListener listener) {
            super();
            this.resId = resId;
            this.isIcon = isIcon;
            this.listener = listener;
        }

        /**
         * Only this constructor sets isTextLabel, so label wins over resId for text buttons;
         * with isIcon true an icon is still drawn from resId, which stays 0.
         */
        public ButtonConfig(String label, boolean isIcon, View.OnClickListener listener) {
            super();
            this.label = label;
            this.isTextLabel = true;
            this.isIcon = isIcon;
            this.listener = listener;
        }

        /**
         * When true, resId is used as a drawable; when false, it is a string resource unless
         * isTextLabel is set.
         */
        boolean isIcon;
        boolean isTextLabel = false;
        int resId;
        View.OnClickListener listener;
        String label;
    }

    @Override
    public void finish() {
        // The empty catch means super.finish is always reached, even if hiding the keyboard fails.
        try {
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (NullPointerException e) {
        }
        super.finish();
    }

    /**
     * MSG_SHOW_LOADING disables and MSG_HIDE_LOADING enables each view from getLoadingViews; other
     * what values are ignored, and a null or empty array skips the loop.
     */
    protected void handlerMessage(Message message) {
        switch (message.what) {
            case MSG_SHOW_LOADING:
                showProgress(true);
                // getLoadingViews is called again for each message, so it must return the same
                // views for show and hide to pair up.
                View[] viewSBegin = getLoadingViews();
                if (viewSBegin != null && viewSBegin.length > 0) {
                    for (View view : viewSBegin)
                        view.setEnabled(false);
                }
                break;
            case MSG_HIDE_LOADING:
                showProgress(false);
                View[] viewSEnd = getLoadingViews();
                if (viewSEnd != null && viewSEnd.length > 0) {
                    for (View view : viewSEnd)
                        view.setEnabled(true);
                }
                break;
        }
    }

    /**
     * Does nothing when the layout has no progressbar view.
     */
    private void showProgress(boolean showFlag) {
        if (findViewById(R.id.progressbar) != null)
            findViewById(R.id.progressbar).setVisibility(showFlag ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Refresh runs whatever result code comes back.
            case REQUEST_REFRESH: // 刷新
                onRefresh();
                break;
            case REQUEST_CODE_LOGIN: // 需登录的页面: 登录成功则重新打开, 否则关闭
                // Acted on only while needsLogin() is still true. A result of 200 recreates the
                // screen, so onCreate runs again and, with a user now stored, does not reopen
                // login. Backing out (RESULT_CANCELED, 0) finishes the screen.
                if (needsLogin()) {
                    if (resultCode == RESULT_SUCCESS) {
                        recreate();
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * By default this dismisses every dialog tracked by ActivityStack; an override keeps that only
     * if it calls super.
     */
    protected void onRefresh() {
        ActivityStack.getInstance().dismissAllDialogs();
    }

    /**
     * Any value other than MSG_SHOW_LOADING hides, so setLoadingState(5) hides the progress bar.
     * Even with a delay of 0 the message is queued, so the change happens later on the main
     * thread.
     */
    public void setLoadingState(int loading) {
        getHandler().sendEmptyMessageDelayed(loading == MSG_SHOW_LOADING ? MSG_SHOW_LOADING : MSG_HIDE_LOADING, 0);
    }

    /**
     * The default empty array means only the progress bar is toggled.
     */
    public View[] getLoadingViews() {
        return new View[0];
    }

    protected ButtonConfig createButton(int res, boolean isIcon, View.OnClickListener listener) {
        return new ButtonConfig(res, isIcon, listener);
    }

    protected ButtonConfig createLeftButton(int res, View.OnClickListener listener) {
        // A left button is a text button (isIcon false), so res must be a string resource id.
        return createButton(res, false, listener);
    }

    protected ButtonConfig createRightButton(int res, View.OnClickListener listener) {
        // A right button is an icon (isIcon true), so res must be a drawable id.
        return createButton(res, true, listener);
    }
}
