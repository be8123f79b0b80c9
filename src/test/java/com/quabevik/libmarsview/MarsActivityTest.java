/*
 * Robolectric tests of the bill web screen and of MarsSdk: a login puts the signed user into the
 * SDK, the ZhouxinActivity bill entry starts MarsActivity with that user's sign encoded in the
 * URL, and the page's title, JS prompt and downloads are wired to the screen. The tests find the
 * WebView by walking the screen's view tree, with a title TextView first and then a container
 * holding the engine, so a layout change breaks them. The SDK's user is shared process state, so
 * each test checks it after the login or logout it performs.
 */
package com.quabevik.libmarsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import finance.yimi.com.finance.AppTest;
import finance.yimi.com.finance.MainActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.activity.service.account.UserActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinActivity;

public class MarsActivityTest extends AppTest {

    @Test
    public void theBillPageGetsTheSignedUserTheSdkHoldsFromLoginToLogout() throws Exception {
        // The login goes through the real login screen, so the SDK is fed by that screen's own
        // success path.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText(MOBILE);
        ((TextView) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        awaitReplies();
        // getUserInfo returns the user as JSON; its phoneNumber and sign are compared below with
        // what the page receives.
        JSONObject held = MarsSdk.getUserInfo();
        assertEquals(MOBILE, held.getString("phoneNumber"));
        ZhouxinActivity zhouxin = Robolectric.buildActivity(ZhouxinActivity.class).setup().get();
        awaitReplies();
        zhouxin.findViewById(R.id.money_salary_bill_con).performClick();
        // Robolectric does not launch started activities, so the Intent the bill entry sent is
        // built into a screen by hand.
        Intent started = nextStarted();
        ActivityController<MarsActivity> screen = Robolectric.buildActivity(MarsActivity.class, started).setup();
        // The content root's first child is the title TextView and its second holds the engine.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // the X5 stand-in holds the platform WebView as its child
        WebView engine = (WebView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        String url = shadowOf(engine).getLastLoadedUrl();
        // The screen loads exactly the URL it was given in EXTRA_URL.
        assertEquals(started.getStringExtra(MarsActivity.EXTRA_URL), url);
        assertTrue(url, url.startsWith("https://h5.portal.example/white/index?jumpFrom=03&marsInfo="));
        // The marsInfo value is Base64-encoded JSON; it is read from just after "marsInfo=" (9
        // characters) to the end of the URL.
        JSONObject mars = new JSONObject(new String(Base64.decode(url.substring(url.indexOf("marsInfo=") + 9), Base64.DEFAULT), "UTF-8"));
        // The sign in the URL must match the one the SDK holds, which ties the page to the
        // logged-in user.
        assertEquals(held.getString("sign"), mars.getString("sign"));
        // the page: its title over it, its "{...}" prompt answered with the SDK's user, a download handed to a viewer
        shadowOf(engine).getWebChromeClient().onReceivedTitle(engine, "我的账单");
        assertEquals("我的账单", ((TextView) root.getChildAt(0)).getText().toString());
        // The result's confirm callback does nothing; the answer is read back through
        // getStringResult.
        JsPromptResult answer = new JsPromptResult(r -> { });
        // Returning true means the client handled the prompt itself, and the page's answer is the
        // SDK's user as a JSON string.
        assertTrue(shadowOf(engine).getWebChromeClient().onJsPrompt(engine, url, "{\"get\":\"user\"}", "", answer));
        assertEquals(held.toString(), answer.getStringResult());
        shadowOf(engine).getDownloadListener().onDownloadStart("https://h5.portal.example/bill.pdf", "ua", null, "application/pdf", 10L);
        Intent view = nextStarted();
        // Action and data are joined into one string, so a single assertion shows both on failure.
        assertEquals(Intent.ACTION_VIEW + " https://h5.portal.example/bill.pdf", view.getAction() + " " + view.getDataString());
        // once the screen is gone the page loads nothing more
        screen.pause();
        // Pausing the screen turns JavaScript off in the engine.
        assertFalse(engine.getSettings().getJavaScriptEnabled());
        screen.stop().destroy();
        WebViewClient client = shadowOf(engine).getWebViewClient();
        // After destroy, navigation is still overridden (true means the WebView does not load it),
        // and a resource request gets an image/png response whose body is empty: read() gives -1.
        assertTrue(client.shouldOverrideUrlLoading(engine, "https://h5.portal.example/white/next"));
        WebResourceResponse png = client.shouldInterceptRequest(engine, "https://h5.portal.example/a.png");
        assertEquals("image/png UTF-8 -1", png.getMimeType() + " " + png.getEncoding() + " " + png.getData().read());
        // Logging out from the user screen must also clear the user from the SDK.
        Robolectric.buildActivity(UserActivity.class).setup().get().findViewById(R.id.logout).performClick();
        awaitReplies();
        assertFalse(MarsSdk.getUserInfo().has("userId"));
    }

    @Test
    public void theMainScreenHandsAReturningUserToTheSdk() throws Exception {
        // This login does not go through any screen, so the SDK has not been given the user yet.
        String userId = login(MOBILE, PASSWORD).getUserId();
        assertFalse(MarsSdk.getUserInfo().has("userId"));
        // Opening the main screen while a login is stored hands userId and phone to the SDK.
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitReplies();
        assertEquals(userId + " " + MOBILE, MarsSdk.getUserInfo().getString("userId") + " " + MarsSdk.getUserInfo().getString("phoneNumber"));
    }

    @Test
    public void theEngineResumesWithTheScreenTakesASecondFingerAndIsReleasedWithTheScreen() {
        ActivityController<MarsActivity> screen = Robolectric.buildActivity(MarsActivity.class,
                new Intent(app(), MarsActivity.class).putExtra(MarsActivity.EXTRA_URL, "https://h5.portal.example/white/index")).setup();
        // The same tree walk as above: the content root, then its second child, then the engine.
        ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        WebView engine = (WebView) page.getChildAt(0);
        // setup() resumes the activity, and the screen resumes the engine along with it.
        assertTrue(shadowOf(engine).wasOnResumeCalled());
        List<Integer> seen = new ArrayList<>();
        // The listener records only the masked action, so the pointer-index bits set below are
        // stripped from what is seen.
        engine.setOnTouchListener((v, event) -> seen.add(event.getActionMasked()));
        // Pointer index 1 shifted into the action's index bits, so ACTION_POINTER_DOWN | second
        // means the second finger went down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT; // the second finger's index
        // Each step is an action and a finger count: the first finger goes down, a second joins,
        // the second lifts, then the first lifts. The page must pass all four through to the
        // engine, including the two-finger part.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_POINTER_DOWN | second, 2},
                {MotionEvent.ACTION_POINTER_UP | second, 2}, {MotionEvent.ACTION_UP, 1}}) {
            page.dispatchTouchEvent(fingers(step[0], step[1]));
        }
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_UP), seen);
        screen.pause().stop().destroy();
        // Destroying the screen must also destroy the engine.
        assertTrue(shadowOf(engine).wasDestroyCalled());
    }

    /** A touch of count fingers side by side on the page. */
    private static MotionEvent fingers(int action, int count) {
        // Pointer ids run from 0 to count-1, placed 100px apart on one row, so each event carries
        // as many pointers as there are fingers down.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + 100 * i;
            at[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the trailing arguments are meta state 0, button
        // state 0, x/y precision 1, device id 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
