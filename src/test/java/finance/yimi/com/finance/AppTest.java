package finance.yimi.com.finance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;
import finance.yimi.com.finance.config.RequestQueueHolder;
import finance.yimi.com.finance.module.City;
import finance.yimi.com.finance.module.Province;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.service.LocationHelper;
import finance.yimi.com.finance.utils.UserCallback;
import finance.yimi.com.finance.utils.UserManager;

/**
 * Base of the tests that run the app against the local API server. One server per JVM, on the port Maven reserves
 * (the app's base URL setting points there, see pom.xml), reset to its seed before every test. The app's
 * process-wide singletons are dropped before every test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A seed account with 周薪, 提前返现 and salary slips (stubs/server/seed.json). */
    protected static final String MOBILE = "13800138000";
    protected static final String PASSWORD = "abc12345";

    protected static ApiServer server;
    private static AtomicInteger inFlight;

    @Before
    public void resetAppAndServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(Integer.getInteger("api.port", 0));
        }
        server.reset();
        // One external storage for the whole run, as on a device: the app keeps paths under it in statics
        // (PhotoUtils' photo folder, FileProvider's roots)
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target", "external-storage").toAbsolutePath()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RequestQueue queue = (RequestQueue) clearStatic("finance.yimi.com.finance.config.RequestQueueHolder", "requestQueue");
        if (queue != null) {
            queue.stop();
        }
        for (String name : new String[]{"utils.SettingsStore", "utils.UserManager", "utils.ActivityStack",
                "utils.BitmapCache", "utils.DBUtils", "utils.DownloadTracker", "utils.FileCacheHelper"}) {
            clearStatic("finance.yimi.com.finance." + name, "instance");
        }
        ReflectionHelpers.setStaticField(LocationHelper.class, "instance", ReflectionHelpers.callConstructor(LocationHelper.class));
        // Robolectric's stock networks have no type name, which the app reads (DeviceInfo.getNetworkType)
        NetworkInfo mobile = app().getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        AtomicInteger count = inFlight = new AtomicInteger();
        RequestQueueHolder.getRequestQueue(app()).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                count.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                count.decrementAndGet();
            }
        });
    }

    private static Object clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, null);
        return old;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds: the app's network replies arrive on it. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until every request the app sent has been answered and handled. */
    protected static void awaitReplies() {
        waitFor("the server's replies", () -> inFlight.get() == 0);
    }

    /** Logs in through the app's own silent re-login (UserManager.refreshUser), as a returning user. */
    protected static User login(String mobile, String password) {
        User stored = new User();
        stored.setAccount(mobile);
        stored.setUserName(mobile);
        stored.setPassword(password);
        UserManager.getInstance().saveUser(app(), stored);
        final User[] result = {null};
        final boolean[] done = {false};
        UserManager.getInstance().refreshUser(app(), new UserCallback() {
            @Override
            public void process(User user) {
                result[0] = user;
                done[0] = true;
            }
        });
        waitFor("login", () -> done[0]);
        assertTrue("login of " + mobile, result[0] != null && result[0].getUserToken() != null);
        return result[0];
    }

    /** What the province/city picker hands back (CityActivity, forwarded by ProvinceActivity) for a choice. */
    protected static Intent regionChoice(String provinceId, String provinceName, String cityId, String cityName) {
        Province province = new Province();
        province.setProvinceID(provinceId);
        province.setProvince(provinceName);
        City city = new City();
        city.setCityID(cityId);
        city.setCity(cityName);
        return new Intent().putExtra("province", province).putExtra("city", city);
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every visible text under the view, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Whether the app still holds an open file descriptor on the file, or on a file in the folder. */
    protected static boolean isOpen(File fileOrFolder) {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(fileOrFolder.getCanonicalFile().toPath());
                } catch (Exception e) {
                    return false; // closed meanwhile
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
