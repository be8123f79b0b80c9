/*
 * Shows a full-screen, swipeable viewer for a list of local file paths or http URLs from the
 * intent, with a dot indicator and an optional save button. onCreate reads the extras and builds
 * one inflated page per path, tagging each page with its path, and hands the pages to
 * PicPagerAdapter. The adapter reports each page whose image is ready through SaveCallback.show,
 * and the activity records that path in savedPaths. The save button copies the cached file of the
 * current page only when its path is in that set. Every page selection redraws the indicator row.
 */
package finance.yimi.com.finance.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.FileCacheHelper;
import finance.yimi.com.finance.utils.PhotoUtils;
import finance.yimi.com.finance.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PicActivity extends BasicActivity {
    /**
     * Intent extra keys read in onCreate: the ArrayList of paths or URLs, the start page index
     * (default 0), and whether the save button is shown (default true).
     */
    public static final String EXTRA_PICS = "pics";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_SAVE = "save";

    private PicViewPager viewPager;
    private PicPagerAdapter adapter;

    private int currentIndex = 0;
    /**
     * Replaced in onCreate by the intent's list, which is null when the extra is absent, so later
     * code checks for null before use.
     */
    private List<String> picPaths = new ArrayList<String>();
    private List<View> pageViews = new ArrayList<View>();
    public boolean allowSave = true;
    /**
     * Paths that the adapter has reported as shown; the save button copies only a page whose path
     * is here, so a remote page still downloading cannot be saved.
     */
    private HashSet<String> savedPaths = new HashSet<String>();

    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * One dot per picture, kept between updateIndicator calls and reallocated only when the
     * picture count changes.
     */
    private ImageView[] indicatorDots = null;
    private LinearLayout indicatorLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_viewpager);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        picPaths = getIntent().getStringArrayListExtra(EXTRA_PICS);
        currentIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // The save flag is applied here and again each time a page is reported, so the button
        // follows EXTRA_SAVE in both places.
        allowSave = getIntent().getBooleanExtra(EXTRA_SAVE, true);

        if (allowSave) {
            findViewById(R.id.save).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.save).setVisibility(View.GONE);
        }
        setupViews();
    }


    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (picPaths != null) {
            picPaths.clear();
        }

        if (pageViews != null) {
            pageViews.clear();
        }

        if (savedPaths != null) {
            savedPaths.clear();
        }
    }

    private void setupViews() {

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the pager's current item rather than currentIndex, which holds only the
                // start index and is never updated on swipes; with no paths src is null and the
                // click does nothing.
                String src = picPaths == null || picPaths.isEmpty() ? null : picPaths.get(viewPager.getCurrentItem());
                if (CommonUtils.isNotBlank(src) && savedPaths.contains(src)) {
                    // The source is the file FileCacheHelper holds for this path, not the path
                    // itself, so a URL maps to its downloaded copy.
                    String file = FileCacheHelper.getInstance().getCachedFilePath(PicActivity.this, src);
                    // The destination is the image directory plus a name from generateFileName
                    // with a .jpg suffix.
                    String dst = FileCacheHelper.getInstance().getImageDir(PicActivity.this, "/YIMI_FINA/img/") + FileCacheHelper.getInstance().generateFileName(".jpg");
                    FileCacheHelper.getInstance().copyFile(file, dst);
                    DialogUtils.showToast(PicActivity.this, "图片保存到：" + dst);
                    PhotoUtils.getInstance().scanMediaFile(PicActivity.this, dst);
                }


            }
        });

        indicatorLayout = (LinearLayout) findViewById(R.id.indicator);
        viewPager = (PicViewPager) findViewById(R.id.pic_viewpager);

        // With a null or empty list, no pages, adapter, listeners or indicator are set up.
        if (picPaths != null && picPaths.size() != 0) {
            for (String path : picPaths) {

                View view = getLayoutInflater().inflate(R.layout.pic_detail_content, null);
                // The path travels on the page view's tag under R.id.tag_obj;
                // PicPagerAdapter.instantiateItem reads it back to load the image.
                view.setTag(R.id.tag_obj, path);
                pageViews.add(view);
            }
            adapter = new PicPagerAdapter(pageViews, screenWidth, screenHeight);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentIndex);
            // Draws the indicator for the start page here, because the page change listener is
            // only attached below and does not see this first setCurrentItem.
            updateIndicator(currentIndex);
            adapter.setSaveCallback(new PicPagerAdapter.SaveCallback() {
                @Override
                public void show(String path) {
                    // A HashSet keeps each path once, so repeated reports for the same page are
                    // harmless.
                    if (savedPaths != null && path != null && !savedPaths.contains(path)) {
                        savedPaths.add(path);
                    }
                    if (allowSave) {
                        findViewById(R.id.save).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.save).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPrepare() {

                }
            });
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the highlighted dot in step with the page the user swiped to.
                    updateIndicator(position);
                }
            });
        }
    }

    /**
     * Rebuilds the dot row. A negative pos wraps by adding the picture count, so -1 with 4
     * pictures becomes 3. The dot at pos gets the selected image and every other dot the
     * unselected one. Callers reach this only when picPaths is non-null and non-empty.
     */
    private void updateIndicator(int pos) {
        pos = pos < 0 ? pos + picPaths.size() : pos;
        if (indicatorDots == null || indicatorDots.length != picPaths.size()) {
            indicatorDots = new ImageView[picPaths.size()];
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(
                R.dimen.app_dimen_5dp);
        params.rightMargin = getResources().getDimensionPixelSize(
                R.dimen.app_dimen_5dp);
        if (indicatorLayout == null) {
            indicatorLayout = (LinearLayout) findViewById(R.id.indicator);
        }
        // Clears the row first; each dot is then re-added in order, so dots reused from the array
        // are not duplicated.
        indicatorLayout.removeAllViews();
        int size = picPaths.size();
        for (int i = 0; i < size; i++) {
            if (indicatorDots[i] == null) {
                indicatorDots[i] = new ImageView(this);
            }
            if (pos == i) {
                indicatorDots[i].setImageResource(R.mipmap.v4_2_2_pic_select);
            } else {
                indicatorDots[i].setImageResource(R.mipmap.v4_2_2_pic_unselect);
            }
            // 从原父布局中移除
            if (indicatorDots[i].getParent() != null) {
                LinearLayout vg = (LinearLayout) indicatorDots[i].getParent();
                vg.removeView(indicatorDots[i]);
            }
            // Index i keeps dots in picture order, and the shared params give every dot a 5dp
            // margin on each side.
            indicatorLayout.addView(indicatorDots[i], i, params);
        }
    }

}
