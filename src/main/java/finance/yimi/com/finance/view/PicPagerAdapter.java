/*
 * Pages a fixed list of prebuilt views whose tags carry image paths. instantiateItem adds the view
 * for a position, calls SaveCallback.onPrepare, then loads the image. Paths starting with "http"
 * show a default picture, download through VolleyHelper and report the URL to SaveCallback.show
 * when the bitmap arrives. Other paths are reported at once, decoded from file and scaled to the
 * screen width from DeviceInfo. Exceptions during loading are printed and the page view is still
 * returned.
 */
package finance.yimi.com.finance.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import finance.yimi.com.finance.R;
import finance.yimi.com.finance.response.BaseBitmapResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DeviceInfo;
import finance.yimi.com.finance.utils.FileCacheHelper;
import finance.yimi.com.finance.utils.PhotoUtils;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.view.imgzoom.ImageViewTouch;

import java.util.List;

public class PicPagerAdapter extends PagerAdapter implements
        finance.yimi.com.finance.view.pager.PagerCallback {

    private List<View> views;
    private SaveCallback saveCallback;
    private int screenWidth = 0;
    private int screenHeight = 0;

    public PicPagerAdapter(List<View> views) {
        this.views = views;
    }

    public PicPagerAdapter(List<View> views, int screenWidth, int screenHeight) {
        this.views = views;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void setSaveCallback(SaveCallback callback) {
        saveCallback = callback;
    }

    /**
     * Declared through PagerCallback; it returns 0 for every position.
     */
    @Override
    public int getItemPosition(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's key object is its view, since instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        if (views.size() <= position) {
            ((ViewPager) container).removeView((View) object);
        } else {
            ((ViewPager) container).removeView(views.get(position));
        }
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // When the list has become shorter than position, the view the pager passed is removed
        // instead of indexing past the end; the View overload above follows the same rule.
        if (views.size() <= position) {
            container.removeView((View) object);
        } else {
            container.removeView(views.get(position));
        }
    }

    @Override
    public Object instantiateItem(View container, int position) {
        View view = views.get(position);
        int pageWidth = DeviceInfo.getScreenSize(view.getContext())[0];
        ((ViewPager) container).addView(view, 0);
        try{
            String path = (String) view.getTag(R.id.tag_obj);

            if (saveCallback != null) {
                saveCallback.onPrepare();
            }
            final ImageViewTouch imageView = (ImageViewTouch) view
                    .findViewById(R.id.pic_detail_img);
            imageView.setTag(path);
            if (!TextUtils.isEmpty(path)) {
                // Any path beginning with "http", https included, counts as remote; everything
                // else is read as a local file.
                if (path.startsWith("http")) {
                    FileCacheHelper.getInstance().getCachedFilePath(view.getContext(), path);
                    // A placeholder image shows until the download's onResponse replaces it.
                    imageView.setImageResource(R.mipmap.big_default_pic);
                    VolleyHelper.loadImage(view.getContext(), path, VolleyHelper.wrapBitmapListener(new BaseBitmapResponseHandler() {
                        @Override
                        public Context getContext() {
                            return view.getContext();
                        }

                        @Override
                        public String getName() {
                            // Names the cache file for this URL: the /YIMI_FINA/cache/img/
                            // directory plus CommonUtils.getCacheKey of the URL.
                            return CommonUtils.getDir(getContext(), "/YIMI_FINA/cache/img/") + CommonUtils.getCacheKey(path);
                        }

                        @Override
                        public void onResponse(Bitmap response) {
                            if (saveCallback != null) {
                                // Remote images are reported by their URL, the path PicActivity
                                // saves by; it finds the cache file (getName()) from the URL.
                                saveCallback.show(path);

                            }
                            imageView.setImageBitmap(response);
                        }
                    }));

                } else {
                    // A local page is reported before decoding, so it can be saved even if the
                    // bitmap fails to load.
                    if (saveCallback != null) {
                        saveCallback.show(path);

                    }
                    // Decodes the whole file into memory, then scales the result to pageWidth.
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    imageView.setImageBitmap(PhotoUtils.getInstance().scaleBitmapToWidth(bitmap, pageWidth));
                }


            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // PagerAdapter's default is POSITION_UNCHANGED, so notifyDataSetChanged keeps existing
        // pages in place.
        return super.getItemPosition(object);
    }

    public List<View> getViews() {
        return views;
    }

    /**
     * After swapping lists, call notifyDataSetChanged, since ViewPager checks getCount against the
     * count it last saw.
     */
    public void setListViews(List<View> listViews) {
        views = listViews;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * onPrepare fires as each page starts loading; show receives the page's path once its image
     * can be saved: the URL for remote images, the file path for local ones.
     */
    public interface SaveCallback {
        public void onPrepare();

        public void show(String path);
    }
}
