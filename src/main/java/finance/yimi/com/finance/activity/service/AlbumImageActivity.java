/*
 * Shows one album's images in a grid and lets the user pick them, returning the picks as a
 * Parcelable list under EXTRA_RESULT_DATA with BasicActivity.RESULT_SUCCESS. In normal mode each
 * tap toggles an item's selected flag and its membership in selectedItems, up to maxSelect. The
 * submit button is labelled with the count and ends the screen. In direct-complete mode the submit
 * button is hidden and the first tap returns that one image. The grid's scroll listener pauses the
 * ImageAdapter's loading while the grid moves and loads the visible range once it settles.
 */
package finance.yimi.com.finance.activity.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.service.adapter.ImageAdapter;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.utils.DialogUtils;

import java.util.ArrayList;

public class AlbumImageActivity extends BasicActivity implements View.OnClickListener {
    public static final String EXTRA_MAX_SELECT = "MAX_SELECT";
    public static final String EXTRA_DIRECT_COMPLETE = "Direct_complete";
    public static final String EXTRA_BUNDLE_DATA = "BUNDLE_DATA";
    public static final String EXTRA_RESULT_DATA = "RESULT_DATA";

    private GridView gridView = null;
    private ArrayList<ImageItem> images = null;
    private ImageAdapter adapter = null;
    private TextView submitButton = null;
    /**
     * Kept in tap order; in normal mode each member also has its selected flag set to 1, which
     * ImageAdapter reads to show the check mark.
     */
    private ArrayList<ImageItem> selectedItems = new ArrayList<ImageItem>();
    private int maxSelect = AlbumActivity.DEFAULT_MAX_SELECT;
    private boolean directComplete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_micun_image_activity);

        initTitle();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (images != null) {
            images.clear();
        }
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                Intent data = new Intent();
                // The result is sent under BasicActivity.RESULT_SUCCESS, the code AlbumActivity checks
                // before forwarding it.
                data.putParcelableArrayListExtra(EXTRA_RESULT_DATA, selectedItems);
                setResult(BasicActivity.RESULT_SUCCESS, data);
                finish();
                break;
            default:
                break;
        }
    }

    private void initTitle() {
        setDefaultReturn();
        setTitle("相册");
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.grid);
        // Images and options arrive under the keys AlbumActivity fills; a missing image list
        // becomes an empty one, so the adapter still has a list to wrap.
        images = getIntent().getExtras().getParcelableArrayList(EXTRA_BUNDLE_DATA);
        maxSelect = getIntent().getExtras().getInt(EXTRA_MAX_SELECT);
        if (getIntent().hasExtra(EXTRA_DIRECT_COMPLETE)) {
            directComplete = getIntent().getExtras().getBoolean(EXTRA_DIRECT_COMPLETE);
        }
        if (images == null) {
            images = new ArrayList<ImageItem>();
        }

        adapter = new ImageAdapter(getApplicationContext(), images);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem item = adapter.getItem(position);

                // Direct mode skips both the limit and the toggle: the tapped image is returned at
                // once as a one-item list.
                if (directComplete) {
                    selectedItems.add(item);
                    Intent data = new Intent();
                    data.putParcelableArrayListExtra(AlbumImageActivity.EXTRA_RESULT_DATA, selectedItems);
                    setResult(BasicActivity.RESULT_SUCCESS, data);
                    finish();
                } else if (item.getSelected() == 0) {
                    // The limit is checked only when adding; with maxSelect 6 and six picks, a
                    // seventh tap shows the toast and returns before the label or the grid is
                    // refreshed.
                    if (selectedItems.size() == maxSelect) {
                        DialogUtils.showToast(AlbumImageActivity.this, "最多只能选择 " + maxSelect + " 张图片");
                        return;
                    }
                    item.setSelected(1);
                    selectedItems.add(item);
                } else {
                    // Deselecting clears the flag and drops the item, which frees a slot under the
                    // limit.
                    item.setSelected(0);
                    selectedItems.remove(item);
                }

                // Three picks give the label 完成(3), and none gives plain 完成; notifyDataSetChanged
                // then redraws the check marks from the flags.
                submitButton.setText(selectedItems.size() > 0 ? "完成(" + selectedItems.size() + ")" : "完成");
                adapter.notifyDataSetChanged();
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        // When the grid settles, loading resumes and the adapter loads the
                        // deferred views for the positions now on screen; end is capped at the
                        // last item index so loadRange's getItem stays within the list.
                        int start = gridView.getFirstVisiblePosition();
                        int end = gridView.getLastVisiblePosition();
                        if (end >= gridView.getCount()) {
                            end = gridView.getCount() - 1;
                        }
                        adapter.resumeLoading();
                        adapter.loadRange(start, end);
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        // While a finger drags the grid or it flings, newly bound cells record
                        // their ImageView in the adapter's position map instead of starting a
                        // load.
                        adapter.pauseLoading();
                        break;
                    case SCROLL_STATE_FLING:
                        adapter.pauseLoading();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        submitButton = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        // The button is hidden in direct mode, where a grid tap alone ends the screen.
        if (directComplete) {
            submitButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                setResult(RESULT_CANCELED);
                finish();
                ret = true;
            }
            break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }
}
