/*
 * Shows a paged list of weekly-salary records that needs a logged-in user. Each call to loadData
 * posts the current page number to the week-salary list URL. The reply's rows are added to a list
 * that the adapter shares, and the reply also sets the next page to request. Pull-to-refresh, the
 * base refresh hook and a return from the detail screen all reset to page 1. Load-more reuses
 * whatever page is current, and page -1 ends paging.
 */
package finance.yimi.com.finance.activity.zhouxin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.devilwwj.featureguide.widget.XListView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.adapter.ZhouxinAdapter;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.AppUtils;
import finance.yimi.com.finance.utils.DataUtils;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZhouxinListActivity extends BasicActivity implements View.OnClickListener, XListView.IXListViewListener {

	/**
	 * The request code for the detail screen is one above a base that resolve derives from this
	 * class's simple name; onActivityResult matches returning results against requestCode.
	 */
	private final int requestBase = resolve(getClass().getSimpleName());
	private final int requestCode = requestBase + 1;

	/**
	 * Holds the 1-based page the next load asks for, or -1 once the server has said no page
	 * follows.
	 */
	private int page = 1;

	private XListView listView = null;
	private ZhouxinAdapter adapter = null;
	private ArrayList<JSONObject> dataList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_zhouxin_list_activity);
		setupViews();
		initList();
	}

	@Override
	protected boolean needsLogin() {
		return true;
	}

	private void setupViews() {
		setDefaultReturn();
		setTitle("周薪明细");
	}

	private void initList() {
		dataList = new ArrayList<>();
		adapter = new ZhouxinAdapter(this, dataList);
		listView = (XListView) findViewById(R.id.list);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setAdapter(adapter);
		// Both callbacks match the activity's own onPullRefresh() and onLoadMore(): onPullRefresh() restarts from page 1, and onLoadMore()
		// loads whatever page is current.
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onPullRefresh() {
				page = 1;
				loadData();
			}

			@Override
			public void onLoadMore() {
				loadData();
			}
		});
		loadData();
	}

	private void loadData() {
		// a negative page means there is no further page to load
		if (page < 0) {
			return;
		}
		// The page is captured so the reply can be checked against it. For example, two load-mores
		// for page 2 may both be in flight: the first reply moves page to 3, so the second sees 2
		// != 3.
		final int requestedPage = page;
		postRequest(ApiUrls.WEEK_SALARY_LIST_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
			@Override
			public Context getContext() {
				return ZhouxinListActivity.this;
			}

			@Override
			public void onResult(JSONObject response, int errcode, int errorLevel) {
				super.onResult(response, errcode, errorLevel);
				if (200 == errcode) {
					// A reply for a page no longer wanted (a refresh or another load has moved page
					// on since it was asked for) is dropped, so rows are neither doubled nor mixed.
					if (requestedPage != page) {
						return;
					}
					// Page 1 means a fresh start, so earlier rows are cleared and the reply
					// replaces them instead of being appended.
					if (page == 1) {
						dataList.clear();
					}
					List<JSONObject> list = DataUtils.toJsonObjectList(response.optJSONArray("data_list"));
					dataList.addAll(list);
					adapter.notifyDataSetChanged();

					finishLoad();
					// A have_next_page of 1 advances to the next page; any other value, or a
					// missing key, sets page to -1, which makes loadData return early and turns
					// load-more off below.
					if (response.optInt("have_next_page") == 1) {
						page++;
					} else {
						page = -1;
					}
					if (page < 0) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}

					// The empty-state container follows the whole accumulated list, not just this
					// reply.
					if (dataList.size() == 0) {
						findViewById(R.id.no_item_container).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.no_item_container).setVisibility(View.GONE);
					}

				} else {
					// On failure page is left as it was, so a later refresh or load asks for the
					// same page again.
					showLoadError();
				}
			}
		}), "page", page + "");
	}


	@Override
	public void onPullRefresh() {
		page = 1;
		loadData();
	}

	@Override
	public void onLoadMore() {
		loadData();
	}


	private void finishLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(AppUtils.getCurrentTime());
	}

	public void showLoadError() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Load-more stays off after an error until a successful reply turns it back on.
		listView.setPullLoadEnable(false);
	}

	@Override
	public void handlerMessage(Message msg) {
		super.handlerMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_group2:
			Bundle bundle = new Bundle();
			bundle.putString("loan_id",(String) v.getTag());
			// The clicked view's tag is sent as loan_id to the progress screen, under requestCode
			// so the result comes back here.
			startActivityForResultWithExtras(ZhouxinProcessActivity.class, bundle, requestCode);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code from the progress screen reloads from page 1 and skips BasicActivity's
		// handling.
		if (requestCode == this.requestCode) {
					page = 1;
					loadData();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 刷新操作
	 */
	@Override
	protected void onRefresh() {
		// Starts again from page 1, also once page is -1.
		page = 1;
		loadData();
	}
}
