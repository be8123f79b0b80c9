/*
 * Exercises screens across the app under Robolectric. One test launches every activity in the
 * manifest with a single shared bundle of extras. Another feeds JSON replies through
 * VolleyHelper's wrapped listener to see how error codes are routed to dialogs and toasts. The
 * last two drive a basic activity's title bar setters and the login button's enabled state. Each
 * test builds its own activities, then reads back dialogs, toasts and started intents to judge the
 * result.
 */
package finance.yimi.com.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.activity.zhouxin.NoZhouxinActivity;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.module.Province;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.VolleyHelper;

public class ScreensTest extends AppTest {

    @Test
    public void everyActivityOfTheManifestOpensForALoggedInUser() throws Exception {
        // Logs in first, so that screens which need a user open themselves instead of handing off
        // to the login.
        login(MOBILE, PASSWORD);
        Province beijing = new Province();
        beijing.setProvinceID("110000");
        beijing.setProvince("北京市");
        // One bundle carries every extra any of the screens reads, and each activity gets it
        // unchanged; a screen simply ignores keys it does not read.
        Bundle extras = new Bundle();
        extras.putString("type_url", "pages/jsp/xstLicense.html");
        // The url is built from the test server's base, so a web screen loads its page from that
        // server.
        extras.putString("url", server.baseUrl() + "pages/jsp/xstLicense.html");
        extras.putString("prompt", "发现新版本");
        extras.putInt("MAX_SELECT", 1);
        extras.putParcelableArrayList("BUNDLE_DATA", new ArrayList<>(Arrays.asList(new ImageItem("/sdcard/a.jpg", ""))));
        extras.putSerializable("province", beijing);
        extras.putStringArrayList("pics", new ArrayList<>(Arrays.asList("/sdcard/a.jpg")));
        extras.putString("loan_id", "1");
        extras.putString("pid", "1");
        // Failures are collected instead of thrown, so one broken screen cannot hide the others
        // behind it.
        List<String> failed = new ArrayList<>();
        ActivityInfo[] activities = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            try {
                // If a manifest entry is not an Activity, asSubclass throws ClassCastException,
                // and that entry is recorded as failed like any other.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), new Intent().putExtras(extras)).setup();
                // Waits for replies to the requests the screen sent during setup, so errors raised
                // while handling them count against this activity.
                awaitReplies();
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        // Pins the manifest at 39 activities, so adding or removing one fails here until the count
        // and the extras are checked again.
        assertEquals(39, activities.length);
        // Comparing with an empty list puts every recorded failure into the assertion message at
        // once.
        assertEquals(new ArrayList<String>(), failed);
    }

    @Test
    public void jsonRepliesAreRoutedByTheirErrorCode() throws Exception {
        // A live activity serves as the handler's context, so the handler can show real dialogs
        // and toasts.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<String> handled = new ArrayList<>();
        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return screen;
            }

            @Override
            public void onResult(JSONObject reply, int code, int action) {
                Dialog dialog = latestDialog();
                // Each call records "code/action", then the texts of a dialog still showing or
                // "-", then the latest toast's texts or "-".
                handled.add(code + "/" + action + " " + (dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "-")
                        + " " + (ShadowToast.getLatestToast() != null ? texts(ShadowToast.getLatestToast().getView()) : "-"));
            }
        });
        // Trace: a reply without error_code comes through as code 200, action 0 and shows nothing;
        // 2031 gets action 2 and a dialog; 2099 gets action 2 and only a toast.
        listener.onResponse(new JSONObject("{\"result\":\"ok\"}"));
        listener.onResponse(new JSONObject("{\"error_code\":2031,\"error\":\"原密码错误\"}"));
        // The 2031 dialog is dismissed, otherwise it would still be showing during the 2099 reply
        // and be recorded a second time.
        latestDialog().dismiss();
        listener.onResponse(new JSONObject("{\"error_code\":2099,\"error\":\"稍后再试\"}"));
        assertEquals(Arrays.asList("200/0 - -", "2031/2 [提示, 原密码错误, 好] -", "2099/2 - [稍后再试]"), handled);
    }

    @Test
    public void titleBarSettersShowTheirViewsAndTheDefaultReturnCloses() {
        NoZhouxinActivity screen = Robolectric.buildActivity(NoZhouxinActivity.class).setup().get();
        TextView title = screen.findViewById(R.id.barTitle);
        TextView rightText = screen.findViewById(R.id.rightText1);
        // Checks the texts the activity puts in the bar on its own, before any setter runs.
        assertEquals(Arrays.asList("周薪", "说明"), Arrays.asList(title.getText().toString(), rightText.getText().toString()));
        // setTitle must write into barTitle, not only into the window title.
        screen.setTitle("周薪说明");
        assertEquals("周薪说明", title.getText().toString());
        // Tapping the right text starts WebViewActivity, and it passes the current bar title,
        // which here is the one just set.
        rightText.performClick();
        assertEquals("周薪说明", nextStarted().getStringExtra(WebViewActivity.EXTRA_TITLE_KEY));
        // A one-element array, so the lambda can write the flag.
        boolean[] tapped = {false};
        screen.setRight(new BasicActivity.ButtonConfig(R.mipmap.web_img_help, true, v -> tapped[0] = true));
        View rightButton = screen.findViewById(R.id.rightButton1_container);
        // The right button container must become visible once a config is set.
        assertEquals(View.VISIBLE, rightButton.getVisibility());
        rightButton.performClick();
        assertTrue(tapped[0]);
        // No left button was configured, so the default one must finish the screen.
        screen.findViewById(R.id.leftButton1_container).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginIsDisabledAndSwallowsTapsWhileAFieldIsBlank() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View login = screen.findViewById(R.id.login);
        TextView password = screen.findViewById(R.id.login_password);
        // With both fields empty the button starts disabled.
        assertFalse(login.isEnabled());
        ((TextView) screen.findViewById(R.id.login_username)).setText("138");
        assertFalse(login.isEnabled());
        // A tap while the button is disabled must not show any dialog.
        login.performClick();
        assertEquals(null, latestDialog());
        // A password made only of spaces counts as blank.
        password.setText("  ");
        assertFalse(login.isEnabled());
        password.setText(PASSWORD);
        assertTrue(login.isEnabled());
        // With both fields filled, the tap reaches validation, and the username "138" is rejected
        // as a phone number in a dialog.
        login.performClick();
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("请输入正确的手机号"));
    }
}
