/*
 * Drives the weekly-pay (周薪) screens under Robolectric against the test server that MainScreenTest
 * provides. Each test logs in, opens the overview from the home tab, and then moves on in some
 * way: it applies, changes the loan's status on the server, or opens the history, progress or
 * bill. It then checks what the screens show or what they start. The package-private static
 * helpers overview, apply and visit bring a test to a known state. Screens started for a result
 * are completed by hand with receiveResult, and awaitReplies lets the reload that follows finish
 * before anything is checked.
 */
package finance.yimi.com.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.quabevik.libmarsview.MarsActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.activity.zhouxin.NoZhouxinActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinListActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinProcessActivity;
import finance.yimi.com.finance.config.RequestQueueHolder;
import finance.yimi.com.finance.utils.MarsInfoBuilder;
import finance.yimi.com.finance.utils.UserManager;

/** 周薪: the overview, applying and paying, the progress, the history, the bill and the screen without 周薪. */
public class ZhouxinTest extends MainScreenTest {

    /**
     * Banner the overview shows while the latest application awaits review; it is checked right
     * after apply has returned to the overview.
     */
    private static final String IN_REVIEW = "你有一笔周薪申请审核中，点击查看进度";

    /** 周薪 from the home tab. */
    static ZhouxinActivity overview(String mobile) {
        // Logs in first so the home tab's 周薪 entry reaches the overview; tap returns the screen it
        // started, typed as ZhouxinActivity.
        login(mobile, PASSWORD);
        return tap(openApp(), R.id.home_zhouxin, ZhouxinActivity.class);
    }

    /** Applies, 继续 in the prompt, and comes back from the pay page; returns its url. */
    static String apply(ZhouxinActivity screen) {
        // The apply button only opens the confirm prompt; per the javadoc, the prompt's
        // dialog_id_cancel button is the one that goes on with the application.
        screen.findViewById(R.id.money_apply).performClick();
        latestDialog().findViewById(R.id.dialog_id_cancel).performClick();
        // The pay page is started only once the application request has been answered, so the
        // replies must be awaited before reading the next started intent.
        awaitReplies();
        Intent pay = nextStarted();
        assertEquals(MarsActivity.class.getName(), pay.getComponent().getClassName());
        // Coming back from the pay page makes the overview read its data again, so callers see the
        // banner for the new application.
        returnTo(screen);
        return pay.getStringExtra(MarsActivity.EXTRA_URL);
    }

    /** Opens the screen for a result and comes back from it (it reloads what it shows). */
    static void visit(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        // A cancelled result is enough: the screen reloads on any return from the one it started,
        // and awaitReplies lets that reload land.
        shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        awaitReplies();
    }

    private static String loan() {
        // The first loan id the server lists for MOBILE; each use here follows a single
        // application, so it is that application's loan.
        return server.loanIds(MOBILE).get(0);
    }

    @Test
    public void applyIsGatedByTheTermsAndOpensThePayPageWithTheSignedOrder() throws Exception {
        ZhouxinActivity screen = overview(MOBILE);
        // Before any application the overview shows the amount that can be advanced, its fee and
        // the apply button.
        assertTrue(texts(screen).containsAll(Arrays.asList("500.00", "申请费用：5.00元", "申请")));
        CheckBox terms = screen.findViewById(R.id.yimi_zhouxin_check);
        // With the terms unticked, the apply click must not even open the confirm prompt;
        // latestDialog stays null.
        terms.setChecked(false);
        screen.findViewById(R.id.money_apply).performClick();
        assertNull(latestDialog());
        terms.setChecked(true);

        String url = apply(screen);
        // The prompt adds amount and fee: 500.00 + 5.00 = 505.00 is what is taken from the month's
        // wage.
        assertEquals(Arrays.asList("你申请500.00元费用5.00元，由示例平台代扣招聘方当月工资中的505.00元自动还款。请确认是否继续申请。", "继续", "我知道了"),
                texts(latestDialog().getWindow().getDecorView()));
        assertTrue(url, url.startsWith("https://h5.portal.example/white/index?marsInfo="));
        JSONObject order = h5Param(url, "orderInfo");
        assertEquals(loan(), order.getString("orderId"));
        assertEquals("500.00", order.getString("amount"));
        // The signature is the MD5 of the fields in alphabetical key order as key=value joined by
        // &, then &key= and the signing key, e.g.
        // amount=500.00&orderId=<id>&orderType=PAY&key=<SIGN_KEY>.
        assertEquals(md5("amount=500.00&orderId=" + loan() + "&orderType=PAY&key=" + MarsInfoBuilder.SIGN_KEY), order.getString("orderSign"));
        assertEquals(MOBILE, h5Param(url, "marsInfo").getString("phoneNumber"));
        // back from the pay page, and again back from the history, the overview is read again
        assertTrue(texts(screen).contains(IN_REVIEW));
        // Status 2 set on the server shows up only after a return from the history makes the
        // overview reload, as the approved banner.
        server.setLoanStatus(loan(), 2, "");
        visit(screen, R.id.money_salary_con);
        assertTrue(texts(screen).contains("你有一笔周薪申请审核通过，点击查看进度"));
    }

    @Test
    public void nothingToAdvanceLeavesApplyGreyAndAnEmployerWithoutItShowsWhy() {
        ZhouxinActivity screen = overview(MOBILE);
        apply(screen);
        // With the loan at status 4 the advanceable amount drops to 0.00 and the apply button no
        // longer takes clicks.
        server.setLoanStatus(loan(), 4, "");
        visit(screen, R.id.money_salary_con);
        assertTrue(texts(screen).contains("0.00"));
        assertFalse(screen.findViewById(R.id.money_apply).isClickable());

        // A second account, logged in after logout, gets an overview built directly; its status
        // area is hidden and the text says the employer does not support the advance.
        UserManager.getInstance().logout(app());
        login("13900139000", PASSWORD);
        screen = Robolectric.buildActivity(ZhouxinActivity.class).setup().get();
        awaitReplies();
        assertEquals(View.GONE, screen.findViewById(R.id.money_oper_status1).getVisibility());
        assertTrue(texts(screen).contains("你当前入职企业不支持预借周薪"));
    }

    @Test
    public void progressShowsTheAdvanceByStatusAndAReturnedOneIsPaidAgain() throws Exception {
        ZhouxinActivity screen = overview(MOBILE);
        apply(screen);
        // Status 3 with a reason is listed in the history as 已退回; tapRow taps that row's
        // item_group2 view to open its progress.
        server.setLoanStatus(loan(), 3, "工资卡信息有误");
        ZhouxinListActivity list = tap(screen, R.id.money_salary_con, ZhouxinListActivity.class);
        tapRow(list.findViewById(R.id.list), "已退回", R.id.item_group2);
        ZhouxinProcessActivity progress = open(ZhouxinProcessActivity.class);
        // The progress screen shows the amount, the fee, the job and the return reason, and the
        // picture chosen for status 3.
        assertTrue(texts(progress).containsAll(Arrays.asList("500.00", "5.00", "普工", "退回原由", "工资卡信息有误")));
        assertEquals(R.mipmap.money_zhouxin_3, shadowOf(((ImageView) progress.findViewById(R.id.money_zhouxin_image)).getDrawable()).getCreatedFromResId());

        // Reapplying opens the pay page again for the same loan and amount, then closes the
        // progress screen with RESULT_SUCCESS so the screen below can reload.
        progress.findViewById(R.id.money_zhouxin_reapply).performClick();
        JSONObject order = h5Param(nextStarted().getStringExtra(MarsActivity.EXTRA_URL), "orderInfo");
        assertEquals(Arrays.asList(loan(), "500.00"), Arrays.asList(order.getString("orderId"), order.getString("amount")));
        assertTrue(progress.isFinishing());
        assertEquals(BasicActivity.RESULT_SUCCESS, shadowOf(progress).getResultCode());
    }

    @Test
    public void progressOfAPaidAdvanceShowsThePayDateAndARefusedOneTheReasonWithoutReapply() {
        ZhouxinActivity screen = overview(MOBILE);
        apply(screen);
        server.setLoanStatus(loan(), 4, "");
        // The progress screen reads the loan id from the extra loan_id; building it directly lets
        // each status be shown on a fresh screen.
        Intent detail = new Intent().putExtra("loan_id", loan());
        ZhouxinProcessActivity progress = Robolectric.buildActivity(ZhouxinProcessActivity.class, detail).setup().get();
        awaitReplies();
        // For status 4 the pay date row shows and the flow tip is hidden.
        assertEquals(View.VISIBLE, progress.findViewById(R.id.money_zhouxin_payDate_con).getVisibility());
        assertEquals(View.GONE, progress.findViewById(R.id.flow_tip_container).getVisibility());

        // Status 8 with a reason shows it as the refusal reason, and no reapply option is offered.
        server.setLoanStatus(loan(), 8, "不符合申请条件");
        progress = Robolectric.buildActivity(ZhouxinProcessActivity.class, detail).setup().get();
        awaitReplies();
        assertTrue(texts(progress).containsAll(Arrays.asList("拒绝原因", "不符合申请条件")));
        assertEquals(View.GONE, progress.findViewById(R.id.money_zhouxin_reapply_con).getVisibility());
    }

    @Test
    public void historyListsAdvancesUnderTheirCompanyAndLoadsMoreWhileThereIsMore() throws Exception {
        // With a page size of 1 the two applications made below fall on separate pages, so the
        // older one only appears after load-more.
        seedWithPageSize(1);
        ZhouxinActivity screen = overview(MOBILE);
        ZhouxinListActivity history = tap(screen, R.id.money_salary_con, ZhouxinListActivity.class);
        // Before any application the history shows its empty view.
        assertEquals(View.VISIBLE, history.findViewById(R.id.no_item_container).getVisibility());
        // Returning from the history reloads the overview before the first application is made.
        shadowOf(screen).receiveResult(new Intent(screen, ZhouxinListActivity.class), Activity.RESULT_CANCELED, null);
        awaitReplies();
        apply(screen);
        server.setLoanStatus(loan(), 8, "不符合申请条件");
        visit(screen, R.id.money_salary_con);
        apply(screen);

        history = tap(screen, R.id.money_salary_con, ZhouxinListActivity.class);
        ListView list = history.findViewById(R.id.list);
        List<String> first = texts(list);
        // The first page holds only the newest application, under its company, with amount and
        // 审核中; the refused one is on page two.
        assertTrue(first.toString(), first.containsAll(Arrays.asList("华东电子制造有限公司", "500.00", "审核中")));
        assertFalse(first.contains("已拒绝"));
        loadMore(list);
        assertTrue(texts(list).contains("已拒绝"));
        pullToRefresh(list);
        // A pull to refresh replaces the loaded pages with the first page again: past its first
        // two texts the list matches what it showed before load-more.
        assertEquals(first.subList(2, first.size()), texts(list).subList(2, texts(list).size()));
        assertEquals(View.GONE, history.findViewById(R.id.no_item_container).getVisibility());

        // pulled to refresh while a load-more waits for its reply, which comes first: the first page shows
        CountDownLatch answered = new CountDownLatch(1);
        // Counts the load-more reply as it arrives from the network; its delivery still waits on
        // the main looper, so the refresh below is issued before that reply is handled.
        RequestQueueHolder.getRequestQueue(app()).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) {
                answered.countDown();
            }
        });
        tapRow(list, "查看更多", View.NO_ID);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        pullToRefresh(list);
        // The late load-more reply must not be appended to the refreshed list, which still matches
        // the first page.
        assertEquals(first.subList(2, first.size()), texts(list).subList(2, texts(list).size()));
    }

    @Test
    public void anOverviewWhoseLoadFailedLoadsWhenTheUserComesBack() throws Exception {
        login(MOBILE, PASSWORD);
        ZhouxinActivity screen;
        // While the server's lock is held the request gets no reply, and the 5.5 s sleep lets the
        // app's 5 s wait run out, so the first load fails.
        synchronized (server) { // no answer within the app's 5 s
            screen = Robolectric.buildActivity(ZhouxinActivity.class).setup().get();
            Thread.sleep(5500);
        }
        awaitReplies();
        assertFalse(texts(screen).contains("500.00"));
        // Returning to the screen loads the overview again, and this time the amount arrives.
        returnTo(screen);
        assertTrue(texts(screen).contains("500.00"));
    }

    @Test
    public void theBillOpensTheH5PageAndTheTextsOpenTheirWebPages() throws Exception {
        ZhouxinActivity screen = overview(MOBILE);
        screen.findViewById(R.id.money_salary_bill_con).performClick();
        String bill = nextStarted().getStringExtra(MarsActivity.EXTRA_URL);
        // The bill opens the H5 page with jumpFrom=03 ahead of the marsInfo parameter.
        assertTrue(bill, bill.startsWith("https://h5.portal.example/white/index?jumpFrom=03&marsInfo="));
        JSONObject mars = h5Param(bill, "marsInfo");
        String userId = UserManager.getInstance().getUser(app()).getUserId();
        // The marsInfo signature follows the same rule as the order's: channel, phoneNumber and
        // userId in alphabetical order as key=value, joined by &, then &key= and the signing key.
        assertEquals(md5("channel=" + MarsInfoBuilder.CHANNEL + "&phoneNumber=" + MOBILE + "&userId=" + userId + "&key=" + MarsInfoBuilder.SIGN_KEY),
                mars.getString("sign"));
        screen.findViewById(R.id.rightText1).performClick();
        Intent help = nextStarted();
        assertEquals("周薪说明", help.getStringExtra(WebViewActivity.EXTRA_TITLE_KEY));
        // The help text is loaded from the server's instruction endpoint with category 6, under
        // the title 周薪说明.
        assertEquals(server.baseUrl() + "common/get_instruction.json?category=6", help.getStringExtra(WebViewActivity.EXTRA_URL_KEY));
        screen.findViewById(R.id.yimi_zhouxin_xieyi).performClick();
        Intent terms = nextStarted();
        assertEquals("服务条款", terms.getStringExtra(WebViewActivity.EXTRA_TITLE_KEY));
        assertEquals("https://api.payroll.example:443/pages/jsp/zxLicense.html", terms.getStringExtra(WebViewActivity.EXTRA_URL_KEY));
    }

    @Test
    public void withoutZhouxinTheHomeEntryShowsTheEmployersTextAndItsButtonRestartsTheApp() {
        // The second account's employer has no 周薪, so the same home entry opens NoZhouxinActivity
        // instead.
        NoZhouxinActivity screen = tap(openAppAs("13900139000"), R.id.home_zhouxin, NoZhouxinActivity.class);
        assertTrue(texts(screen).contains("你所在的企业暂未开通周薪服务，开通后即可在此申请预借周薪。"));
        screen.findViewById(R.id.money_apply).performClick();
        // The button restarts the app from SplashActivity with FLAG_ACTIVITY_CLEAR_TASK, so the
        // restart replaces the whole task.
        awaitReplies();
        Intent restart = nextStarted();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private static MainActivity openAppAs(String mobile) {
        login(mobile, PASSWORD);
        return openApp();
    }
}
