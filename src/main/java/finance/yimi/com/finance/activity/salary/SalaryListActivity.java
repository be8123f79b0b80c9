/*
 * Shows the user's salary entries as a paged list, fetched one page at a time from the salary list
 * endpoint. initViews sets up the XListView for pull-to-refresh and load-more, binds a
 * SalaryAdapter to the shared salaries list and requests page 1. loadSalaryPage posts the current
 * pageIndex, and its reply handler appends the rows, then either advances pageIndex or sets it to
 * -1 when the server reports no further page. onPullRefresh resets to page 1, and onLoadMore
 * requests whatever page pageIndex holds. Tapping an item_group2 view parses the JSON string in
 * its tag and opens SalaryProcessActivity with that entry's pid and month.
 */
package finance.yimi.com.finance.activity.salary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devilwwj.featureguide.widget.XListView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.adapter.SalaryAdapter;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DataUtils;
import finance.yimi.com.finance.utils.NoUnderlineSpan;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged salary list with pull-to-refresh and load-more. pageIndex drives which page is requested
 * next, and onPullRefresh() and onLoadMore() below are the list's refresh and load-more hooks.
 */
public class SalaryListActivity extends BasicActivity implements
        View.OnClickListener, XListView.IXListViewListener {
    private final int requestCodeDefault = 10000;
    private final int requestCodeRefresh = 10001;
    private final int requestCodeDetail = 10002;


    /**
     * Next page to request, starting at 1; -1 means the last page has been received, which turns
     * loadSalaryPage into a no-op until onPullRefresh sets it back to 1.
     */
    private int pageIndex = 1;
    /**
     * Rows of every loaded page in arrival order; the adapter reads this same list object.
     */
    private ArrayList<JSONObject> salaries = null;
    private XListView listView;
    private SalaryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mine_salary_list_activity);
        initTitleBar();
        initViews();
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void initTitleBar() {
        this.setDefaultReturn();
        setTitle("我的工资");
        // The right title-bar button opens a web page titled "工资单说明" at the instruction URL
        // ApiUrls builds for argument 7.
        setRight(new ButtonConfig("说明", false, new View.OnClickListener() {
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString(WebViewActivity.EXTRA_TITLE_KEY, "工资单说明");
                bundle.putString(WebViewActivity.EXTRA_URL_KEY,
                        ApiUrls.getInstructionUrl(7));
                startActivityWithExtras(WebViewActivity.class, bundle, false);
            }
        }));
    }

    private void initViews() {
        listView = (XListView) findViewById(R.id.list);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setAutoLoadEnable(true);
        listView.setXListViewListener(this);
        // Seeds the header's last-refresh label with the current time before anything has loaded.
        listView.setRefreshTime(this.formatRefreshTime());
        // Two footers are added in order below the rows: the inflated footer layout first, then a
        // blank spacer.
        View v = LayoutInflater.from(this).inflate(
                R.layout.mine_salary_list_activity_foot, null);
        listView.addFooterView(v);
        salaries = new ArrayList<JSONObject>();
        // salaries is only cleared or appended to, never replaced, and each change is followed by
        // notifyDataSetChanged.
        adapter = new SalaryAdapter(this, salaries);
        listView.setAdapter(adapter);
        LinearLayout ll = new LinearLayout(this);
        // AbsListView.LayoutParams takes pixels, so this spacer is 300 raw pixels tall, not 300
        // dp.
        ll.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 300));
        listView.addFooterView(ll);

        // The first request goes out only after the adapter is attached, so its rows land in a
        // list that is already bound.
        loadSalaryPage();
        TextView tv = (TextView)findViewById(R.id.kefu_tel);
        // Only a Spannable text can take the span; it covers the whole range from 0 to length and
        // pairs with the app_blue link colour.
        if(tv.getText() instanceof Spannable){
            NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
            Spannable oldText = (Spannable)tv.getText();
            tv.setLinkTextColor(getResources().getColor(R.color.app_blue));
            oldText.setSpan(noUnderlineSpan, 0, oldText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private String formatRefreshTime() {

        // Formats the current time as month-day and 24-hour hour:minute for the header label.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        return sdf.format(new java.util.Date());
    }

    private void loadSalaryPage() {
        // A negative pageIndex skips the request entirely, so load-more after the last page sends
        // nothing.
        if (this.pageIndex >= 0) {
            // Captured per request so the callback can compare the page it asked for with
            // pageIndex when the reply arrives.
            final int requestedPage = pageIndex;
            this.postRequest(ApiUrls.SALARY_LIST_URL,
                    VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                        @Override
                        public Context getContext() {
                            return SalaryListActivity.this;
                        }

                        @Override
                        public void onResult(JSONObject content, int errorCode,
                                             int errorLevel) {
                            super.onResult(content, errorCode, errorLevel);

                            // Only code 200 touches the list; any other code stops both spinners
                            // and turns load-more off through finishLoadingOnError.
                            if (200 == errorCode) {
                                // A reply for a page no longer wanted (a refresh has moved
                                // pageIndex since it was asked for) is dropped.
                                if (requestedPage != pageIndex) {
                                    return;
                                }
                                // A page-1 reply replaces the list. Clearing here, on arrival,
                                // keeps the old rows visible until fresh ones come in.
                                if (pageIndex == 1) {
                                    salaries.clear();
                                }
                                List<JSONObject> rows = DataUtils.toJsonObjectList(content
                                        .optJSONArray("data_list"));
                                // Appends after the rows of earlier pages, so page order follows
                                // the order of the replies.
                                salaries.addAll(rows);
                                adapter.notifyDataSetChanged();
                                finishRefreshing();
                                // Trace: a reply to page 2 with have_next_page 1 moves pageIndex
                                // to 3 and keeps load-more on. With 0 or the key absent (optInt
                                // gives 0), pageIndex becomes -1 and load-more is disabled.
                                if (content.optInt("have_next_page") == 1) {
                                    pageIndex++;
                                } else {
                                    pageIndex = -1;
                                }

                                if (pageIndex < 0) {
                                    listView.setPullLoadEnable(false);
                                } else {
                                    listView.setPullLoadEnable(true);
                                }
                                // The empty-state view appears only when no rows exist across all
                                // loaded pages.
                                if (salaries.size() == 0) {
                                    findViewById(R.id.no_item_container)
                                            .setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.no_item_container)
                                            .setVisibility(View.GONE);
                                }

                            } else {
                                finishLoadingOnError();
                            }

                        }

                    }), "page", this.pageIndex + "");
        }
    }

    @Override
    public void onPullRefresh() {
        // Resetting first makes the reply clear the list. Through the requestedPage check, it also
        // makes a late reply for an older page be dropped.
        pageIndex = 1;
        loadSalaryPage();
    }

    @Override
    public void onLoadMore() {
        // After the last page pageIndex is -1, so this call sends nothing.
        loadSalaryPage();
    }

    /**
     * Runs on success only, so the header time shows when data last arrived.
     */
    private void finishRefreshing() {
        // 停止刷新和加载
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(formatRefreshTime());
    }

    public void finishLoadingOnError() {
        listView.stopRefresh();
        listView.stopLoadMore();
        // Load-more stays off after an error until a successful reply turns it back on, for
        // example one that follows a pull refresh.
        listView.setPullLoadEnable(false);
    }

    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
    }

    @Override
    public void onClick(View v) {
        // Expects the clicked view's tag to be a String holding a JSON object with pid and month
        // keys.
        switch (v.getId()) {
            case R.id.item_group2:
                Bundle bundle = new Bundle();
                String jsonStr = (String) v.getTag();
                // A blank or missing tag still opens the detail page, with an empty bundle.
                if (CommonUtils.isNotBlank(jsonStr)) {
                    try {

                        JSONObject json = new JSONObject(jsonStr);
                        bundle.putString("pid", json.optString("pid"));
                        bundle.putString("salary_prefix_title",
                                json.optString("month"));
                    } catch (JSONException e) {
                        // malformed tag: open the detail page without extras
                    }
                }
                // The launch uses requestCodeDetail, but onActivityResult only forwards to super,
                // so the result is not acted on here.
                this.startActivityForResultWithExtras(
                        SalaryProcessActivity.class, bundle,
                        this.requestCodeDetail);
                break;
            default:
        }
    }

    /**
     * 回调函数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
