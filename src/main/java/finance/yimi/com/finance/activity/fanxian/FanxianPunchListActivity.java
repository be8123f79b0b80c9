/*
 * Shows the signed-in user's punch records as a pull-to-refresh list that is fetched one page at a
 * time from the cashback check list endpoint. The page field is state shared by the request and
 * its reply. A refresh sets it to 1. Each successful reply either advances it or sets it to -1,
 * and loadPunchRecords sends nothing while it is negative. A page-1 reply replaces the records
 * list and later pages append to it. The adapter reads that same list, and onLoadFinished or
 * onLoadError ends the list view's spinners.
 */
package finance.yimi.com.finance.activity.fanxian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.devilwwj.featureguide.widget.XListView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.adapter.MineMoneyPunchAdapter;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.AppUtils;
import finance.yimi.com.finance.utils.DataUtils;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FanxianPunchListActivity extends BasicActivity implements View.OnClickListener, XListView.IXListViewListener{
    // -1 once the server reports no further page
    private int page = 1;

    private XListView listView = null;

    private MineMoneyPunchAdapter adapter = null;

    /**
     * The adapter is built around this instance, so it is only cleared and appended in place;
     * replacing it would leave the adapter showing the old list.
     */
    private ArrayList<JSONObject> records = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_fanxian_punch_list_activity);
        initViews();
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void initViews() {
        setTitle("打卡明细");
        setDefaultReturn();

        // This must be created before the adapter, which keeps a reference to it.
        records = new ArrayList<>();

        adapter = new MineMoneyPunchAdapter(this, records);
        listView = (XListView)findViewById(R.id.list);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setAdapter(adapter);

        // Same bodies as onPullRefresh() and onLoadMore() below. The first resets to page 1 before loading, and the
        // second loads whatever page is next.
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onPullRefresh(){
                page = 1;
                loadPunchRecords();
            }

            @Override
            public void onLoadMore() {
                loadPunchRecords();
            }
        });

        // The first load runs with page still at its initial value of 1.
        loadPunchRecords();
    }

    private void loadPunchRecords(){
        // Once page is -1, loads do nothing until a refresh puts page back to 1.
        if(page>=0) {
            // The page number is read here, at send time, and sent as the string parameter "page".
            postRequest(ApiUrls.CASHBACK_CHECK_LIST_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

                @Override
                public Context getContext() {
                    return FanxianPunchListActivity.this;
                }

                @Override
                public void onResult(JSONObject object, int resultCode,
                                     int errorLevel) {
                    super.onResult(object, resultCode, errorLevel);

                    if (200 == resultCode) {
                        // This reads page when the reply arrives, not the value that was sent, so
                        // only a reply that lands while page is 1 clears the old rows.
                        if (page == 1) {
                            records.clear();
                        }

                        List<JSONObject> subRecords = DataUtils.toJsonObjectList(object.optJSONArray("data_list"));
                        records.addAll(subRecords);
                        adapter.notifyDataSetChanged();

                        onLoadFinished();

                        // For example, a page-1 reply with have_next_page 1 makes page 2 and keeps
                        // load-more on. A later reply with have_next_page 0, or with the key
                        // missing so optInt gives 0, sets page to -1 and turns load-more off.
                        if (1 == object.optInt("have_next_page")) {
                            page++;
                        } else {
                            page = -1;
                        }

                        if (page < 0) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }

                        // The empty-state view is shown only when no rows have built up across all
                        // pages loaded so far.
                        if (records.size() == 0)
                            findViewById(R.id.no_item_container).setVisibility(View.VISIBLE);
                        else
                            findViewById(R.id.no_item_container).setVisibility(View.GONE);
                    } else {
                        // After a failure, load-more stays off until a later successful reply
                        // turns it back on.
                        onLoadError();
                    }
                }
            }), "page", "" + page);
        }

    }

    @Override
    public void onPullRefresh() {
        page = 1;
        loadPunchRecords();
    }

    @Override
    public void onLoadMore() {
        loadPunchRecords();
    }

    /**
     * Both spinners are stopped because either a refresh or a load-more could have started this
     * request.
     */
    private void onLoadFinished() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(AppUtils.getCurrentTime());
    }

    /**
     * The list and page are left unchanged, so rows that are already shown stay on screen.
     */
    public void onLoadError() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setPullLoadEnable(false);
    }

    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



}
