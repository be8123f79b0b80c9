/*
 * Checks the salary slip list and its detail screen, and the message list, each reached from the
 * main screen after logging in with the seed account. The tall screen qualifier lets the lists lay
 * out more rows as child views, which are the only rows that texts, tapRow and rows can see.
 * Paging tests shrink the server's page size with seedWithPageSize so the seed data spans more
 * than one page. Most checks compare the visible texts, in order, with the data the server
 * returns.
 */
package finance.yimi.com.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianListActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianProcessActivity;
import finance.yimi.com.finance.activity.message.MessageListActivity;
import finance.yimi.com.finance.activity.salary.SalaryListActivity;
import finance.yimi.com.finance.activity.salary.SalaryProcessActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinProcessActivity;

/** 我的工资 (salary slips) and 我的消息 (messages). */
@Config(qualifiers = "w360dp-h1600dp")
public class SalaryMessageTest extends MainScreenTest {

    @Test
    public void slipsListUnderTheirCompanyAndADetailShowsAdditionsDeductionsAndTotal() {
        // The login must come before openApp, so the main screen starts as a logged-in user's.
        login(MOBILE, PASSWORD);
        SalaryListActivity slips = tap(openApp(), R.id.home_salary, SalaryListActivity.class);
        ListView list = slips.findViewById(R.id.list);
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("华东电子制造有限公司", "2024年5月", "3388.00", "2024年4月", "2958.00",
                "北方食品有限公司", "2024年3月", "2510.00")));
        // A tap on the row's item_group2 view, not on the whole row, opens the detail.
        tapRow(list, "2024年5月", R.id.item_group2);
        SalaryProcessActivity slip = open(SalaryProcessActivity.class);
        assertEquals("2024年5月工资详情", slip.getTitleText());
        // 3850.00 minus the 462.00 deductions gives 3388.00, the same net amount the list row
        // shows.
        assertTrue(texts(slip).containsAll(Arrays.asList("华东电子制造有限公司", "2024-06-05 10:00", "3850.00", "基本工资", "3000.00", "加班费", "650.00",
                "462.00", "个人社保", "312.00", "3388.00", "2024年5月应发工资", "2024年5月工资说明", "出勤天数", "22天")));

        // The list's right title action opens the help page: a web screen on the local server's
        // instruction with category 7.
        slips.findViewById(R.id.rightText1).performClick();
        Intent help = nextStarted();
        assertEquals("工资单说明", help.getStringExtra(WebViewActivity.EXTRA_TITLE_KEY));
        assertEquals(server.baseUrl() + "common/get_instruction.json?category=7", help.getStringExtra(WebViewActivity.EXTRA_URL_KEY));
    }

    @Test
    public void slipsLoadMoreWhileThereIsMoreAndRefreshStartsOver() throws Exception {
        // With two slips to a page, March is not on the first page. After one load-more it is
        // there and the footer is gone. A refresh then shows exactly the first page again.
        seedWithPageSize(2);
        login(MOBILE, PASSWORD);
        SalaryListActivity slips = tap(openApp(), R.id.home_salary, SalaryListActivity.class);
        ListView list = slips.findViewById(R.id.list);
        List<String> first = texts(list);
        assertFalse(first.contains("2024年3月"));
        loadMore(list);
        assertTrue(texts(list).containsAll(Arrays.asList("2024年4月", "北方食品有限公司", "2024年3月")));
        assertFalse(texts(list).contains("查看更多"));
        pullToRefresh(list);
        assertEquals(first, texts(list));
    }

    @Test
    public void aSlipThatIsNotThereShowsTheNoDataViewWithoutAMessage() {
        login(MOBILE, PASSWORD);
        // Both ids are absent from the seed, so the detail request finds nothing.
        SalaryProcessActivity slip = Robolectric.buildActivity(SalaryProcessActivity.class,
                new Intent().putExtra("pid", "9999").putExtra("loan_id", "9999")).setup().get();
        awaitReplies();
        // The missing slip shows only the no-data view, with no toast and no dialog.
        assertEquals(View.VISIBLE, slip.findViewById(R.id.no_item_container).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        assertNull(latestDialog());
    }

    /** The texts of the rows, one list per message (the time left out). */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The load-more footer and any other row without a message_content view are skipped.
            if (list.getChildAt(i).findViewById(R.id.message_content) != null) {
                out.add(texts(list.getChildAt(i)).subList(1, texts(list.getChildAt(i)).size()));
            }
        }
        return out;
    }

    @Test
    public void messagesComeNewestFirstPagedByTimeAndATapOpensWhatTheyAreAbout() throws Exception {
        // Page size 4 puts the four messages added here on the first page and the seed's slip and
        // notice messages on the second.
        seedWithPageSize(4);
        login(MOBILE, PASSWORD);
        // Each row then shows the last argument, the status if it is not empty, and the content;
        // this one gives 周薪, 审核中, 周薪审核中.
        server.addMessage(MOBILE, 2, 10001, "审核中", "周薪审核中", "周薪");
        server.addMessage(MOBILE, 2, 0, "", "周薪已开通", "周薪");
        server.addMessage(MOBILE, 3, 20001, "审核通过", "返现审核通过", "提前返现");
        server.addMessage(MOBILE, 3, 0, "", "提前返现已开通", "提前返现");
        MainActivity main = openApp();
        ArrayList<View> found = new ArrayList<>();
        // The "我" tab is found by its text, then the loop climbs to its nearest clickable
        // ancestor, since the text view itself does not take the tap.
        main.findViewById(R.id.bottom_navigation_bar).findViewsWithText(found, "我", View.FIND_VIEWS_WITH_TEXT);
        View tab = found.get(0);
        while (!tab.isClickable()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        MessageListActivity messages = tap(main, R.id.mine_message, MessageListActivity.class);
        ListView list = messages.findViewById(R.id.list);
        // The message added last comes first.
        assertEquals(Arrays.asList(Arrays.asList("提前返现", "提前返现已开通"), Arrays.asList("提前返现", "审核通过", "返现审核通过"),
                Arrays.asList("周薪", "周薪已开通"), Arrays.asList("周薪", "审核中", "周薪审核中")), rows(list));
        loadMore(list);
        assertEquals(Arrays.asList("工资单", "已发放", "华东电子制造有限公司2024年5月工资单已发放，实发3388.00元。"), rows(list).get(4));
        assertEquals(Arrays.asList("通知", "通知", "欢迎使用，周薪和提前返现可在首页申请。"), rows(list).get(5));
        assertFalse(texts(list).contains("查看更多"));

        // For each message, records the screen it opens with its loan_id, pid and title extras.
        // The message with id 10001 opens ZhouxinProcessActivity with loan_id 10001, and the one
        // with id 0 opens ZhouxinActivity with "0".
        List<String> opened = new ArrayList<>();
        for (String content : new String[]{"提前返现已开通", "返现审核通过", "周薪已开通", "周薪审核中", "华东电子制造有限公司2024年5月工资单已发放，实发3388.00元。",
                "欢迎使用，周薪和提前返现可在首页申请。"}) {
            tapRow(list, content, R.id.message_content);
            Intent started = nextStarted();
            opened.add(started.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + started.getStringExtra("loan_id")
                    + " " + started.getStringExtra("pid") + " " + started.getStringExtra(WebViewActivity.EXTRA_TITLE_KEY));
        }
        assertEquals(Arrays.asList("FanxianListActivity null null null", "FanxianProcessActivity 20001 null null", "ZhouxinActivity 0 null null",
                "ZhouxinProcessActivity 10001 null null", "SalaryProcessActivity 5003 5003 null", "WebViewActivity null null 有薪贷"), opened);

        // a refresh starts again from the newest, and each row shows only its own message
        server.addMessage(MOBILE, 1, 0, "", "系统维护通知", "");
        // The new notice comes first, showing only its content because its title and status are
        // empty. The page holds four rows again, so 周薪审核中 and the second page are gone.
        pullToRefresh(list);
        assertEquals(Arrays.asList(Arrays.asList("系统维护通知"), Arrays.asList("提前返现", "提前返现已开通"),
                Arrays.asList("提前返现", "审核通过", "返现审核通过"), Arrays.asList("周薪", "周薪已开通")), rows(list));
    }
}
