// Stand-in for the featureguide library's com.devilwwj.featureguide.widget.XListView: a ListView with a
// pull-to-refresh header and a load-more footer, both built in code.
// IXListViewListener is the listener (onPullRefresh(), onLoadMore()); stopRefresh() / stopLoadMore() on the list stop
// the refresh / the load.
package com.devilwwj.featureguide.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        /** refresh */
        void onPullRefresh();

        /** load more */
        void onLoadMore();
    }

    /** the finger moves this many times as far as the header or footer */
    private static final float OFFSET_RADIO = 1.8f;

    private IXListViewListener listener;
    private float lastY = -1;

    private LinearLayout header;
    private TextView headerHint;
    private TextView headerTime;
    private int headerReadyHeight;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing = false;

    private LinearLayout footer;
    private TextView footerHint;
    private int footerReadyPull;
    private int footerPull = 0;
    private boolean footerAdded = false;
    private boolean enablePullLoad = false;
    private boolean pullLoading = false;
    private boolean enableAutoLoad = false;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headerReadyHeight = dp(60);
        footerReadyPull = dp(50);

        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        headerHint = newText(context);
        headerTime = newText(context);
        headerTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        header.addView(headerHint);
        header.addView(headerTime);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);
        showHeaderState();

        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footerHint = newText(context);
        footerHint.setPadding(0, dp(12), 0, dp(12));
        footer.addView(footerHint);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setPullLoadEnable(false);

        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // the load-more footer comes after the caller's footers, and only once
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footer, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
        footer.setClickable(enable);
        if (enable) {
            pullLoading = false;
        }
        showFooterState();
    }

    public void setAutoLoadEnable(boolean enable) {
        enableAutoLoad = enable;
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    /** stops the refresh */
    public void stopRefresh() {
        if (pullRefreshing) {
            pullRefreshing = false;
            // The header drops to zero height at once. Maxwin's XListView, on which this list is
            // modelled, scrolls the header back with a Scroller animation instead.
            setHeaderHeight(0);
        }
    }

    /** stops the load-more */
    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            showFooterState();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0
                        && (header.getLayoutParams().height > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (header.getLayoutParams().height + deltaY / OFFSET_RADIO));
                    setSelection(0);
                } else if (enablePullLoad && !pullLoading && getLastVisiblePosition() == getCount() - 1
                        && (footerPull > 0 || deltaY < 0)) {
                    setFooterPull((int) (footerPull - deltaY / OFFSET_RADIO));
                }
                break;
            default:
                lastY = -1;
                if (enablePullRefresh && !pullRefreshing && header.getLayoutParams().height > headerReadyHeight) {
                    pullRefreshing = true;
                    setHeaderHeight(headerReadyHeight);
                    if (listener != null) {
                        listener.onPullRefresh();
                    }
                } else if (!pullRefreshing) {
                    // When the finger lifts without a refresh, the header snaps straight back to
                    // zero height. The footer does the same two lines down; there is no eased
                    // return as in the modelled XListView.
                    setHeaderHeight(0);
                }
                if (footerPull > footerReadyPull) {
                    startLoadMore();
                }
                setFooterPull(0);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && enableAutoLoad && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void startLoadMore() {
        if (!enablePullLoad || pullLoading) {
            return;
        }
        pullLoading = true;
        showFooterState();
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) header.getLayoutParams();
        lp.height = Math.max(0, height);
        header.setLayoutParams(lp);
        showHeaderState();
    }

    private void showHeaderState() {
        int height = header.getLayoutParams().height;
        // The header state shows as text only. The modelled XListView also swaps an arrow image
        // and a progress bar.
        headerHint.setText(pullRefreshing ? "正在刷新..." : height > headerReadyHeight ? "松开刷新数据" : "下拉刷新");
    }

    private void setFooterPull(int pull) {
        footerPull = Math.max(0, pull);
        footer.setPadding(0, 0, 0, footerPull);
        showFooterState();
    }

    private void showFooterState() {
        footerHint.setText(pullLoading ? "正在加载..." : footerPull > footerReadyPull ? "松开载入更多" : "查看更多");
    }

    private TextView newText(Context context) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return text;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
