/*
 * Starts the app as its launcher does and follows it through the splash, an optional welcome guide
 * and the main screen. It then checks the main screen's tab entries, its tab broadcasts and the
 * update check. followSplash is the shared path: it builds whatever activity the intent names,
 * waits for it to finish, checks that it started MainActivity, and builds that. The region and
 * text syncs are verified by querying the app database directly through rows(). Server behaviour,
 * such as a refused sync or a forced update, is set on server before the launch it should affect.
 */
package finance.yimi.com.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.devilwwj.featureguide.WelcomeGuideActivity;
import com.devilwwj.featureguide.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import finance.yimi.com.finance.upload.UpdateActivity;
import finance.yimi.com.finance.utils.BasicConfigManager;
import finance.yimi.com.finance.utils.DBUtils;

/**
 * Starts the app as its users do: the launcher activity, then the screens it leads to. Also the start command of
 * README.md ("Start the app"), which prints the screen reached.
 */
public class StartAppTest extends AppTest {

    /** Builds the activity the intent names (as the system would) and follows the splash to the main screen. */
    static MainActivity followSplash(Intent intent) throws Exception {
        // The class comes from the intent, so both the launcher intent and the one the guide
        // starts work here.
        Activity splash = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The splash finishes on its own after its work, so the test polls for that instead of
        // checking only once.
        waitFor("the splash to open the next screen", splash::isFinishing);
        Intent next = nextStarted();
        // Fails if the splash leads anywhere else, such as the welcome guide.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        awaitReplies();
        return main;
    }

    static Intent launcher() {
        // Resolves the intent a home screen would use from the manifest's launcher entry.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void theLauncherSyncsRegionsAndTextsThenOpensTheMainScreen() throws Exception {
        // Setting first_open makes the splash skip the welcome guide; without it the guide opens,
        // as aFirstOpenShowsTheGuideWhoseLastPageStartsTheApp shows.
        PrefUtils.putBoolean(app(), "first_open", true);
        MainActivity main = followSplash(launcher());
        // This printed line is the output of the README's start command.
        System.out.println("Screen reached: " + main.getClass().getName() + " " + texts(main));
        assertTrue(texts(main).containsAll(Arrays.asList("首页", "我", "周薪", "提前返现", "我的工资")));
        // the seed's area changes come on two pages; the second renames 海南省, adds a city, deletes an area
        String[] queries = {"select count(*) from hat_province", "select province from hat_province where provinceID = '460000'",
                "select count(*) from hat_city where cityID = '659010' and father = '650000'",
                "select count(*) from hat_area where areaID = '320481'", "select count(*) from hat_area",
                "select count(*) from hat_city"};
        // Trace: 34 provinces, 460000 renamed 海南, city 659010 present under 650000, area 320481
        // deleted, 5 areas. The sixth count, of cities, is not pinned here but must hold on the
        // next launch.
        List<String> synced = rows(queries);
        assertEquals(Arrays.asList("34", "海南", "1", "0", "5"), synced.subList(0, 5));
        // A second launch must leave every count unchanged; applying the seed twice would
        // duplicate rows and raise them.
        followSplash(launcher());
        assertEquals("a later open seeds nothing again", synced, rows(queries));
        // findInstruction reads texts that the document sync stored, by the keys "11" and "12".
        assertTrue(BasicConfigManager.findInstruction("11").startsWith("你所在的企业暂未开通周薪服务"));
        assertTrue(BasicConfigManager.findInstruction("12").startsWith("你所在的企业暂未开通提前返现服务"));
    }

    @Test
    public void theSplashOpensTheMainScreenWhenASyncIsRefusedOrNeverAnswered() throws Exception {
        PrefUtils.putBoolean(app(), "first_open", true);
        followSplash(launcher()); // the first open seeds the region tables
        for (String sync : new String[]{"common/area_info.json", "common/document_info.json"}) {
            // Each sync in turn is refused once with code 1001, and the splash must still reach
            // the main screen within five seconds.
            server.refuseNext(sync, 1001, "服务器繁忙");
            long start = System.currentTimeMillis();
            followSplash(launcher());
            assertTrue(sync, System.currentTimeMillis() - start < 5000);
        }
        // a 2001 reply never reaches the texts' handler (the app asks for the login status instead)
        server.refuseNext("common/document_info.json", 2001, "登录状态已失效，请重新登录");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        // The splash only finishes after it stops waiting for the reply, so the test sleeps six
        // seconds before polling.
        Thread.sleep(6000);
        waitFor("the splash to give up waiting", splash::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static List<String> rows(String... queries) {
        List<String> out = new ArrayList<>();
        for (String q : queries) {
            // Each query must return a row; on an empty result moveToFirst returns false and
            // getString throws. try-with-resources closes each cursor.
            try (Cursor c = DBUtils.getInstance().getFinalDb(app()).getSQLiteDatabase().rawQuery(q, null)) {
                c.moveToFirst();
                // Takes the first column of the first row, as a string even for counts.
                out.add(c.getString(0));
            }
        }
        return out;
    }

    @Test
    public void aFirstOpenShowsTheGuideWhoseLastPageStartsTheApp() throws Exception {
        // first_open is not set here, so the splash must start the guide and finish itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        Intent guide = nextStarted();
        assertEquals(WelcomeGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        WelcomeGuideActivity pages = Robolectric.buildActivity(WelcomeGuideActivity.class, guide).setup().get();
        // The pager is the first child of the guide's content view.
        ViewPager pager = (ViewPager) ((ViewGroup) pages.findViewById(android.R.id.content)).getChildAt(0);
        // Page 2 is taken as the last page, and waitFor holds until its 立即体验 text is laid out.
        pager.setCurrentItem(2);
        waitFor("the last guide page", () -> texts(pager).contains("立即体验"));
        // The pager's last child holds the last page, and its second child is the start button.
        ViewGroup last = (ViewGroup) pager.getChildAt(pager.getChildCount() - 1);
        assertEquals("立即体验", ((TextView) last.getChildAt(1)).getText().toString());
        // Tapping that button must finish the guide and start the splash path again, which
        // followSplash then follows to the main screen.
        last.getChildAt(1).performClick();
        assertTrue(pages.isFinishing());
        assertTrue(texts(followSplash(nextStarted())).contains("首页"));
    }

    private static String open(Activity screen, int view) {
        // Taps the view, then returns the simple name of the activity it started, or null if none
        // was started.
        screen.findViewById(view).performClick();
        awaitReplies();
        Intent started = nextStarted();
        // The regex strips everything up to the last dot, so ".account.LoginActivity" becomes
        // "LoginActivity".
        return started == null ? null : started.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void theTabEntriesOpenTheScreensTheServerNamesAndTheTabsFollowThePager() {
        login(MOBILE, PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitReplies();
        // The order of these entries matches the first six names in the expected list.
        int[] entries = {R.id.home_zhouxin, R.id.home_fanxian, R.id.home_salary, R.id.mine_info, R.id.mine_message, R.id.mine_idcard};
        List<String> opened = new ArrayList<>();
        for (int entry : entries) {
            opened.add(open(main, entry));
        }
        // For this second account the same two entries must open NoZhouxinActivity and
        // NoFanxianActivity instead.
        login("13900139000", PASSWORD);
        opened.add(open(main, R.id.home_zhouxin));
        opened.add(open(main, R.id.home_fanxian));
        assertEquals(Arrays.asList("ZhouxinActivity", "FanxianListActivity", "SalaryListActivity", "UserActivity",
                "MessageListActivity", "BindIdcardActivity", "NoZhouxinActivity", "NoFanxianActivity"), opened);

        ViewPager pager = main.findViewById(R.id.viewPager);
        BottomNavigationBar bar = main.findViewById(R.id.bottom_navigation_bar);
        // The pager drives the bar: page 1 selects tab 1.
        pager.setCurrentItem(1);
        assertEquals(1, bar.getCurrentSelectedPosition());
        ((ViewGroup) main.findViewById(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container)).getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theTabBroadcastsSwitchTheOpenMainScreenOnly() {
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity open = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitReplies();
        // The first main screen is destroyed before the broadcast, so only the open one may react
        // to it.
        closed.pause().stop().destroy();
        // This action must move the open main screen's pager to page 1.
        app().sendBroadcast(new Intent("finance.yimi.com.finance.config.NumNotification.Mine"));
        // Idling the main looper delivers the broadcast to its receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) open.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(0, ((ViewPager) closed.get().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aForcedUpdateOpensTheUpdateScreenAndTheOptionalOnesDialogDownloadsThePackage() {
        String comments = "发现新版本\n\n1. 修复已知问题";
        // Trace: with both versions "1.0.2", the main screen starts UpdateActivity; with the
        // second set to "1.0.0" it shows a dialog instead.
        server.setForceUpdate("1.0.2", "1.0.2", comments);
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitReplies();
        UpdateActivity forced = Robolectric.buildActivity(UpdateActivity.class, nextStarted()).setup().get();
        assertTrue(texts(forced).contains(comments));

        server.setForceUpdate("1.0.2", "1.0.0", comments);
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitReplies();
        View dialog = latestDialog().getWindow().getDecorView();
        // The blank line in the comments splits them into the dialog's title "发现新版本" and its body.
        assertEquals(Arrays.asList("发现新版本", "1. 修复已知问题", "更新", "取消"), texts(dialog));
        // Tapping dialog_id_cancel must start the download.
        dialog.findViewById(R.id.dialog_id_cancel).performClick();
        // The app killing its own process marks the end of the download here.
        waitFor("the download", () -> ShadowProcess.wasKilled(Process.myPid()));
        File apk = new File(app().getFilesDir(), "finance-1.0.2.apk");
        // The install intent points at the saved package, which is named after the version under
        // the app's files dir.
        assertEquals(Uri.fromFile(apk), nextStarted().getData());
        // The package must be at least 64 KiB.
        assertTrue(apk.length() >= 64 * 1024);
    }

    @Test
    public void theDownloadedPackageIsClosedBeforeItIsInstalled() throws Exception {
        server.setForceUpdate("1.0.2", "1.0.2", "发现新版本");
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitReplies();
        UpdateActivity forced = Robolectric.buildActivity(UpdateActivity.class, nextStarted()).setup().get();
        forced.findViewById(R.id.update_button).performClick();
        waitFor("the download", () -> ShadowProcess.wasKilled(Process.myPid()));
        // Once the download is done, nothing may still hold the package file open.
        assertFalse(isOpen(new File(app().getFilesDir(), "finance-1.0.2.apk")));
    }
}
