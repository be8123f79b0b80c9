/*
 * Checks what a session allows: a user whose login is taken over elsewhere, screens that need a
 * login, and the coordinates sent with a login. main() and logIn() drive the real screens and wait
 * for their replies. Robolectric records started activities without launching them, so each test
 * builds the next activity from the intent it finds. It also passes results back itself through
 * receiveResult, in the order the system would.
 */
package finance.yimi.com.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.activity.message.MessageListActivity;
import finance.yimi.com.finance.activity.salary.SalaryListActivity;
import finance.yimi.com.finance.config.RequestQueueHolder;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.service.LocationHelper;
import finance.yimi.com.finance.utils.ActivityStack;
import finance.yimi.com.finance.utils.UserManager;

/** Who may see what: a session lost to another device, screens that need a login, the location sent at login. */
public class SessionTest extends AppTest {

    private static MainActivity main() {
        // Waits for the replies to what MainActivity requests on creation, so callers tap a
        // settled screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitReplies();
        return main;
    }

    /**
     * The intent is the one the login gate sent, so its extras such as FLAG_RETURN reach the login
     * screen.
     */
    private static LoginActivity logIn(Intent intent) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) screen.findViewById(R.id.login_username)).setText(MOBILE);
        ((TextView) screen.findViewById(R.id.login_password)).setText(PASSWORD);
        // After typing the account into both fields, the tap sends the login and waits for its
        // reply.
        screen.findViewById(R.id.login).performClick();
        awaitReplies();
        return screen;
    }

    @Test
    public void aSessionTakenOverElsewhereShowsTheDialogThenLogsOutAndOpensLogin() {
        // Keeps the first session's user; after the second login, saveUser puts that user back, so
        // the app acts with a session that a later login replaced.
        User here = login(MOBILE, PASSWORD);
        MainActivity main = main();
        login(MOBILE, PASSWORD);
        UserManager.getInstance().saveUser(app(), here);
        main.findViewById(R.id.mine_message).performClick();
        // The message list requests with the replaced session, and the reply to that request
        // brings up the dialog.
        Robolectric.buildActivity(MessageListActivity.class, nextStarted()).setup();
        awaitReplies();
        View dialog = latestDialog().getWindow().getDecorView();
        assertEquals(Arrays.asList("提示", "您的账号在其他地方登录，如需继续操作，请重新登录。", "确定"), texts(dialog));
        // Confirming the dialog must clear the stored user and then open the login.
        dialog.findViewById(R.id.dialog_id_ok).performClick();
        assertNull(UserManager.getInstance().getUser(app()));
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(LoginActivity.FLAG_RETURN, false));
        // The login must be started for a result within the same task, so no
        // FLAG_ACTIVITY_NEW_TASK may be set.
        assertEquals("started for a result, in the same task", 0, login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void aScreenThatNeedsALoginSendsALoggedOutUserToLoginFirst() {
        // No one is logged in here, so the salary list opens and at once starts the login gate.
        main().findViewById(R.id.home_salary).performClick();
        Activity salary = Robolectric.buildActivity(SalaryListActivity.class, nextStarted()).setup().get();
        Intent gate = nextStarted();
        LoginActivity login = logIn(gate);
        assertTrue(login.isFinishing());
        // Hands the login's result to the salary screen, as the system would when the login
        // finishes.
        shadowOf(salary).receiveResult(gate, shadowOf(login).getResultCode(), null);
        awaitReplies();
        Activity shown = ActivityStack.getInstance().getTopActivity();
        assertTrue(shown instanceof SalaryListActivity && !shown.isFinishing());
        assertTrue(texts(shown).contains("2024年5月"));
        // After the login no further screen, such as a second gate, may be started.
        assertNull("a logged-in user stays", nextStarted());

        UserManager.getInstance().logout(app());
        salary = Robolectric.buildActivity(SalaryListActivity.class).setup().get();
        // A cancelled login must close the screen that asked for it.
        shadowOf(salary).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertTrue("closed without a login", salary.isFinishing());
    }

    @Test
    public void loginSendsTheDevicesLocationAsLngLat() {
        // Location permissions are granted so the location helper can listen for fixes.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = main();
        // Before any fix, both values are Double.MIN_VALUE (4.9E-324), in longitude,latitude
        // order.
        assertEquals("before a fix", "4.9E-324,4.9E-324", LocationHelper.getInstance().getLocationString());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.4737);
        fix.setLatitude(31.2304);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to its listeners.
        shadowOf(Looper.getMainLooper()).idle();
        Object[] sent = {null};
        // Captures the params of the login request when it reaches the queue; getParams is
        // protected on Volley requests, hence the reflection.
        RequestQueueHolder.getRequestQueue(app()).addRequestEventListener((request, event) -> {
            if (request.getUrl().endsWith("user/login.json")) {
                sent[0] = ReflectionHelpers.callInstanceMethod(request, "getParams");
            }
        });
        main.findViewById(R.id.mine_phone).performClick();
        assertTrue(logIn(nextStarted()).isFinishing());
        // The coordinate is longitude first: 121.4737,31.2304.
        assertEquals("121.4737,31.2304", ((Map<?, ?>) sent[0]).get("coordinate"));
    }
}
