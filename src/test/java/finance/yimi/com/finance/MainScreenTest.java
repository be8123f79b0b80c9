package finance.yimi.com.finance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.devilwwj.featureguide.utils.PrefUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Starts the app as its user does (the splash seeds the region tables and syncs the texts, then the main screen). */
public abstract class MainScreenTest extends AppTest {

    protected static MainActivity openApp() {
        PrefUtils.putBoolean(app(), "first_open", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] main = {null};
        waitFor("the main screen", () -> (main[0] = nextStarted()) != null);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        awaitReplies();
        return screen;
    }

    /** Taps the view, waits for the replies and builds the screen that the tap started. */
    protected static <T extends Activity> T tap(Activity screen, int viewId, Class<T> opens) {
        screen.findViewById(viewId).performClick();
        return open(opens);
    }

    /** Builds the next started screen, which must be of that class. */
    protected static <T extends Activity> T open(Class<T> opens) {
        awaitReplies();
        Intent started = nextStarted();
        assertEquals(opens.getName(), started.getComponent().getClassName());
        T next = Robolectric.buildActivity(opens, started).setup().get();
        awaitReplies();
        return next;
    }

    /** Taps the view viewId of the list row that shows the text. */
    protected static void tapRow(ListView list, String text, int viewId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                (viewId == View.NO_ID ? list.getChildAt(i) : list.getChildAt(i).findViewById(viewId)).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Taps the list item that shows the text (the list's item click). */
    protected static void tapItem(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no item " + text + " in " + texts(list));
    }

    /** Leaves the screen for another one and comes back to it. */
    protected static void returnTo(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        awaitReplies();
    }

    /** MD5 as lowercase hex, as the H5 page checks its signs. */
    protected static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    /** Pulls the list down far enough to refresh it. */
    protected static void pullToRefresh(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
        awaitReplies();
    }

    /** Taps the list's load-more footer. */
    protected static void loadMore(ListView list) {
        tapRow(list, "查看更多", View.NO_ID);
        awaitReplies();
    }

    /** The server's seed with another page size for the paged lists. */
    protected static void seedWithPageSize(int size) throws Exception {
        Path seed = Paths.get("stubs/server/seed.json"), paged = Files.createTempFile("seed", ".json");
        Files.write(paged, new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)
                .replaceFirst("\"page_size\": 10", "\"page_size\": " + size).getBytes(StandardCharsets.UTF_8));
        server.reset(paged);
    }

    /** The JSON of a Base64 query value of the H5 page's url. */
    protected static JSONObject h5Param(String url, String name) throws Exception {
        String value = url.substring(url.indexOf(name + "=") + name.length() + 1).split("&")[0];
        return new JSONObject(new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
