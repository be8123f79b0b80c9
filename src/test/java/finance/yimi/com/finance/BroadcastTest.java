/*
 * Sends the broadcasts that the manifest's receiver handles and checks what the app shows or
 * starts in reply, against the local server that AppTest resets before each test. Each send runs
 * the main looper before returning, so the receiver's dialog or started screen can be read
 * straight after. One test walks the login-disable and login-other broadcasts from their dialogs
 * to their OK taps. The other test sends push-tap payloads one after another and records the
 * screen each one opens.
 */
package finance.yimi.com.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.activity.salary.SalaryProcessActivity;
import finance.yimi.com.finance.utils.UserManager;

/** The broadcasts FinaBroadcastReceiver (manifest) handles, sent as their senders send them. */
public class BroadcastTest extends AppTest {
    private static final String PUSH_TAP = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    /**
     * Sending only queues the delivery; idling the main looper here runs the receiver before the
     * caller asserts.
     */
    private static void send(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * latestDialog() is null until a dialog has been shown, so this throws if it is called before
     * one exists.
     */
    private static View dialog() {
        return latestDialog().getWindow().getDecorView();
    }

    @Test
    public void loginDisableShowsItsMessageAndLoginOtherLogsOutToLogin() {
        send(new Intent("finance.yimi.com.finance.BROADCAST.LOGIN_DISABLE").putExtra("error_msg", "账号已停用"));
        // With no activity running, the receiver shows no dialog at all.
        assertNull("no screen, no dialog", latestDialog());
        String token = login(MOBILE, PASSWORD).getUserToken();
        // The main screen gives the next broadcast a screen to show its dialog on, and
        // awaitReplies lets its startup requests finish first.
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitReplies();
        send(new Intent("finance.yimi.com.finance.BROADCAST.LOGIN_DISABLE").putExtra("error_msg", "账号已停用"));
        assertEquals(Arrays.asList("提示", "账号已停用", "确定"), texts(dialog()));
        dialog().findViewById(R.id.dialog_id_ok).performClick();
        awaitReplies();
        // After OK the stored session differs from the first login's token, so a new session was
        // fetched.
        assertNotEquals("logged in again", token, UserManager.getInstance().getSession(app()));

        send(new Intent("finance.yimi.com.finance.BROADCAST.LOGIN_OTHER"));
        assertEquals(Arrays.asList("提示", "您的账号在其他地方登录，如需继续操作，请重新登录。", "确定"), texts(dialog()));
        dialog().findViewById(R.id.dialog_id_ok).performClick();
        // The login-other OK clears the stored user and starts LoginActivity with FLAG_RETURN set.
        assertNull(UserManager.getInstance().getUser(app()));
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(LoginActivity.FLAG_RETURN, false));
        assertEquals("started for a result, in the same task", 0, login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void aPushTapOpensTheScreenItsActionNames() {
        login(MOBILE, PASSWORD);
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitReplies();
        List<String> opened = new ArrayList<>();
        Intent started = null;
        for (String extra : new String[]{"{\"action\":101}", "{\"action\":102,\"pid\":0}", "{\"action\":102,\"pid\":7}",
                "{\"action\":103}", "{\"action\":103,\"pid\":7}", "{\"action\":104,\"pid\":5003}"}) {
            // The payload's JSON gives the action code and, for some actions, a pid; the category
            // is the app's package name.
            send(new Intent(PUSH_TAP).addCategory(app().getPackageName()).putExtra("cn.jpush.android.EXTRA", extra));
            started = nextStarted();
            // Records the bare class name, then loan_id if present or else the URL extra; for
            // example the payload with action 102 and pid 7 gives "ZhouxinProcessActivity 7".
            opened.add(started.getComponent().getShortClassName().replaceAll(".*\\.", "") + " "
                    + started.getStringExtra(started.hasExtra("loan_id") ? "loan_id" : WebViewActivity.EXTRA_URL_KEY));
        }
        assertEquals(Arrays.asList("WebViewActivity http://m.sharehost.example/pages/finance/checkLoan.html",
                "ZhouxinActivity 0", "ZhouxinProcessActivity 7", "FanxianListActivity null", "FanxianProcessActivity 7",
                "SalaryProcessActivity 5003"), opened);
        // Builds the last started intent, from action 104 with pid 5003, into its screen to check
        // that the forwarded id loads that slip.
        SalaryProcessActivity slip = Robolectric.buildActivity(SalaryProcessActivity.class, started).setup().get();
        awaitReplies();
        assertTrue(texts(slip).contains("华东电子制造有限公司"));
    }
}
