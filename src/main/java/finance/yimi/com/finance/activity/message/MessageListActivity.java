/*
 * Lists the signed-in user's messages, paged by a create_time cursor, and opens a related screen
 * when a message is tapped. lastCreateTime is the cursor that loadMessages and its replies share.
 * A refresh sets it to "". Each successful reply sets it to the last received item's create_time,
 * or to "-1" when there is no next page, and no request is sent while it is "-1". A reply is
 * applied only if the cursor still equals the value it was sent with. A result that comes back
 * under refreshCode triggers a refresh.
 */
package finance.yimi.com.finance.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devilwwj.featureguide.widget.XListView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianListActivity;
import finance.yimi.com.finance.activity.fanxian.FanxianProcessActivity;
import finance.yimi.com.finance.activity.salary.SalaryProcessActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinActivity;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinProcessActivity;
import finance.yimi.com.finance.adapter.MessageListAdapter;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.AppUtils;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DataUtils;
import finance.yimi.com.finance.utils.NoUnderlineSpan;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BasicActivity implements View.OnClickListener, XListView.IXListViewListener{
    /**
     * The code is derived from the simple class name through resolve. refreshCode is the next
     * integer up, so onActivityResult can tell it apart.
     */
    private final int requestCode = resolve(getClass().getSimpleName());
    private final int refreshCode = requestCode + 1;

    // "" loads the first page, "-1" marks that no further page exists
    private String lastCreateTime = "";

    private XListView listView = null;

    private MessageListAdapter adapter = null;

    private ArrayList<JSONObject> messages = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list_activity);
        initViews();
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void initViews() {
        setTitle("我的消息");
        setDefaultReturn();

        // The adapter is given this exact list, so it is cleared and appended in place and never
        // replaced.
        messages = new ArrayList<>();

        adapter = new MessageListAdapter(this, messages);
        listView = (XListView)findViewById(R.id.list);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setAdapter(adapter);

        // AbsListView.LayoutParams sizes are in pixels, so this adds an empty 200-pixel block
        // below the last message.
        LinearLayout footerView = new LinearLayout(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200);
        footerView.setLayoutParams(layoutParams);
        listView.addFooterView(footerView);

        // Same bodies as onPullRefresh() and onLoadMore() below. The first clears the cursor to reload from the top,
        // and the second continues from lastCreateTime.
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onPullRefresh(){
                lastCreateTime = "";
                loadMessages();
            }

            @Override
            public void onLoadMore() {
                loadMessages();
            }
        });

        loadMessages();

        TextView textView = (TextView)findViewById(R.id.kefu_tel);
        // Styling is applied only when the text is already stored as a Spannable, because any
        // other text type would fail the cast; the span then covers the whole text.
        if(textView.getText() instanceof Spannable) {
            NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
            Spannable textViewSpannable = (Spannable)textView.getText();
            textView.setLinkTextColor(getResources().getColor(R.color.app_gray));
            textViewSpannable.setSpan(noUnderlineSpan, 0, textViewSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private void loadMessages(){
        if(!"-1".equals(lastCreateTime)){
            // The cursor is captured at send time so the reply can be checked against whatever the
            // cursor holds when it arrives.
            final String requestedTime = lastCreateTime;
            postRequest(ApiUrls.MY_MESSAGE_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

                @Override
                public Context getContext() {
                    return MessageListActivity.this;
                }

                @Override
                public void onResult(JSONObject object, int resultCode,
                                     int errorLevel) {
                    super.onResult(object, resultCode, errorLevel);

                    if (200 == resultCode) {
                        // A reply for a cursor no longer wanted (a refresh has moved it since it
                        // was asked for) is dropped.
                        if (!requestedTime.equals(lastCreateTime)) {
                            return;
                        }
                        // An empty cursor means the reply is for the first page, so old messages
                        // are dropped before the new ones are added.
                        if (lastCreateTime == "") {
                            messages.clear();
                        }

                        List<JSONObject> subMessages = DataUtils.toJsonObjectList(object.optJSONArray("message_list"));
                        messages.addAll(subMessages);
                        adapter.notifyDataSetChanged();

                        onLoadFinished();

                        if (1 == object.optInt("have_next_page")) {
                            // If the batch ends with an item whose create_time is T, the next
                            // load-more sends create_time=T. A missing have_next_page reads as 0
                            // and ends paging.
                            lastCreateTime = subMessages.get(subMessages.size()-1).optString("create_time");
                        } else {
                            lastCreateTime = "-1";
                        }

                        if ("-1".equals(lastCreateTime)) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }

                        if (messages.size() == 0)
                            findViewById(R.id.no_item_container).setVisibility(View.VISIBLE);
                        else
                            findViewById(R.id.no_item_container).setVisibility(View.GONE);
                    } else {
                        // A failure skips the stale-reply check and turns off load-more; a later
                        // successful reply turns it back on.
                        onLoadError();
                    }
                }
            }), "create_time", lastCreateTime);
        }

    }

    @Override
    public void onPullRefresh() {
        lastCreateTime = "";
        loadMessages();
    }

    @Override
    public void onLoadMore() {
        loadMessages();
    }

    private void onLoadFinished() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(AppUtils.getCurrentTime());
    }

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

            // Each row's tag holds the message as JSON text; a blank tag does nothing.
            case R.id.message_content:
                Bundle bundle = new Bundle();

                String jsonText = (String)v.getTag();
                if(CommonUtils.isNotBlank(jsonText)){
                    try {
                        JSONObject jsonObject = new JSONObject(jsonText);
                        int type = jsonObject.optInt("type");
                        // The pid is passed as "loan_id". loanId is 0 when pid is missing or not
                        // numeric, and that picks the list screen over the process screen.
                        bundle.putString("loan_id", jsonObject.optString("pid"));

                        int loanId = jsonObject.optInt("pid", 0);

                        // For example, type 2 with pid 15 opens ZhouxinProcessActivity with
                        // loan_id "15", while type 2 with no pid opens ZhouxinActivity. Types
                        // other than 1 to 4 open nothing.
                        if(type == 1){
                            openLoanCheckPage();
                        } else if(type == 2){
                            //  周薪
                            if(loanId != 0){
                                startActivityWithExtras(ZhouxinProcessActivity.class, bundle);
                            } else {
                                startActivityWithExtras(ZhouxinActivity.class, bundle);
                            }
                        } else if(type == 3){
                            //  返现
                            if(loanId != 0){
                                startActivityWithExtras(FanxianProcessActivity.class, bundle);
                            } else {
                                startOtherActivity(FanxianListActivity.class);
                            }
                        } else if(type == 4){
                            // 有薪贷
                            bundle.putString("pid", jsonObject.optString("pid"));
                            startActivityWithExtras(SalaryProcessActivity.class, bundle);
                        }
                    } catch (JSONException e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the loan check page in WebViewActivity under a fixed title and URL, with the same
     * false flag the instruction pages use.
     */
    private void openLoanCheckPage() {
        Bundle extras = new Bundle();
        extras.putString(WebViewActivity.EXTRA_TITLE_KEY, "有薪贷");
        extras.putString(WebViewActivity.EXTRA_URL_KEY, "http://m.lender.example/pages/finance/checkLoan.html");
        startActivityWithExtras(WebViewActivity.class, extras, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result under refreshCode reloads from the top, whatever the resultCode; all other
        // codes go to the superclass.
        if(requestCode == refreshCode){
            onPullRefresh();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
