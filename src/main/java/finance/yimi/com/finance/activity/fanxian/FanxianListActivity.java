/*
 * Lists the user's advance cashback items in a paging pull-to-refresh list, loading pages from
 * ADVANCE_CASHBACK_LIST_URL into a list shared with FanxianItemAdapter. The page field drives
 * paging: a refresh resets it to 1, each accepted reply advances it or sets it to -1 when no next
 * page is reported, and loadList sends nothing while it is negative. Tapping an item opens the
 * apply, progress or punch page according to its advance_status. Any return from those pages
 * reloads the list from page 1.
 */
package finance.yimi.com.finance.activity.fanxian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.android.volley.Response;
import com.devilwwj.featureguide.widget.XListView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.adapter.FanxianItemAdapter;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.AppUtils;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DataUtils;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FanxianListActivity extends BasicActivity implements View.OnClickListener,
		XListView.IXListViewListener {

	/**
	 * Request code derived by resolve from the simple class name. resultRequestCode sits one above
	 * it and is the code used for every item page this list opens.
	 */
	private final int listRequestCode = resolve(getClass().getSimpleName());
	private final int resultRequestCode = listRequestCode + 1;
	/**
	 * Next page to fetch, starting at 1; -1 means the server reported no further page.
	 */
	private int page = 1;
	private XListView listView = null;
	private FanxianItemAdapter adapter = null;
	/**
	 * Backing list handed to the adapter. It is cleared on a page-1 reply and appended to on every
	 * accepted reply, and the adapter is notified after each change.
	 */
	private ArrayList<JSONObject> items = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fanxian_list_activity);
		initViews();
	}

	@Override
	protected boolean needsLogin() {
		return true;
	}

	private void initViews() {
		setTitle("提前返现");
		setDefaultReturn();
		setRight(new ButtonConfig("说明", false, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString(WebViewActivity.EXTRA_TITLE_KEY, "提前返现说明");
				bundle.putString(WebViewActivity.EXTRA_URL_KEY,
						ApiUrls.getInstructionUrl(8));
				startActivityWithExtras(WebViewActivity.class, bundle, false);
			}
		}));

		items = new ArrayList<>();
		adapter = new FanxianItemAdapter(this, items);
		listView = (XListView) findViewById(R.id.list);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setAdapter(adapter);
		// Same behaviour as the activity's own onPullRefresh() and onLoadMore(): onPullRefresh() restarts from page 1, and onLoadMore()
		// fetches the page currently held in page.
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onPullRefresh() {
				page = 1;
				loadList();
			}

			@Override
			public void onLoadMore() {
				loadList();
			}
		});
		loadList();

	}

	private void loadList() {
		// A negative page stops requests, so load-more after the last page sends nothing until a
		// refresh resets page to 1.
		if (page >= 0) {
			// The page is captured when the request is made, so the reply can be matched against
			// the current page when it arrives.
			final int requestedPage = page;
			Response.Listener<JSONObject> listener = VolleyHelper
					.wrapJsonListener(new BaseJsonResponseHandler() {

						@Override
						public Context getContext() {
							return FanxianListActivity.this;
						}

						@Override
						public void onResult(JSONObject result, int status, int errorLevel) {
							super.onResult(result, status, errorLevel);
							if (200 == status) {
								// A reply for a page no longer wanted (a refresh has moved page
								// since it was asked for) is dropped.
								if (requestedPage != page) {
									return;
								}
								if (page == 1) {
									items.clear();
								}
								List<JSONObject> loans = DataUtils.toJsonObjectList(result
										.optJSONArray("data_list"));
								items.addAll(loans);
								adapter.notifyDataSetChanged();
								finishLoading();
								// Example: page 1 comes back with have_next_page 1, so page
								// becomes 2 and load-more stays on. Page 2 then comes back with 0,
								// so page becomes -1 and load-more is switched off.
								if (result.optInt("have_next_page") == 1) {
									++page;
								} else {
									page = -1;
								}
								if (page < 0) {
									listView.setPullLoadEnable(false);
								} else {
									listView.setPullLoadEnable(true);
								}
								// The empty placeholder is toggled on the accumulated list, not on
								// this reply, so an empty later page keeps earlier rows visible.
								if (items.size() == 0) {
									findViewById(R.id.no_item_container).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.no_item_container).setVisibility(View.GONE);
								}
							} else {
								// A non-200 status also disables pull-to-load. A refresh through
								// onPullRefresh() turns it back on at the next successful load that has a
								// further page.
								onLoadError();
							}
						}
					});

			postRequest(ApiUrls.ADVANCE_CASHBACK_LIST_URL, listener, "page", page + "");
		}
	}

	@Override
	public void onPullRefresh() {
		page = 1;
		loadList();
	}

	@Override
	public void onLoadMore() {
		loadList();
	}

	/**
	 * Runs only after an accepted reply: both spinners stop and the header's refresh time is
	 * updated.
	 */
	private void finishLoading() {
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
		switch (v.getId()){
			case R.id.item_column:
				Bundle bundle = new Bundle();
				// The tapped view's tag is read as the item's JSON text. A blank tag or unparsable
				// text opens nothing.
				String jsonText = (String)v.getTag();
				if(CommonUtils.isNotBlank(jsonText)){
					try {
						JSONObject data = new JSONObject(jsonText);
						// Only advance_status 1, 2 and 4 lead anywhere. Every page opened gets the
						// item's pid and loan_id under the shared resultRequestCode.
						int status = data.optInt("advance_status");

						bundle.putString("pid", data.optString("pid"));
						bundle.putString("loan_id", data.optString("loan_id"));

						if(status == 1){  //申请
							startActivityForResultWithExtras(FanxianActivity.class, bundle, resultRequestCode);
						}else if(status == 2){ //进度
							startActivityForResultWithExtras(FanxianProcessActivity.class, bundle, resultRequestCode);
						}else if(status == 4){ //打卡
							startActivityForResultWithExtras(FanxianPunchActivity.class, bundle, resultRequestCode);
						}
					} catch (JSONException e) {
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked: any return from a page opened by this list refreshes
		// from page 1, while other request codes go to the superclass.
		if (requestCode == resultRequestCode) {
			onPullRefresh();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
