/*
 * Binds ImageItems to grid cells, showing a check mark for selected items and a thumbnail from
 * BitmapCache when one is cached. On a cache miss the cell shows the default picture. It then
 * either starts ImageLoader at once or, while loadingEnabled is false, records the cell's
 * ImageView in thumbnailViews by position. AlbumImageActivity calls pauseLoading during scrolling;
 * once the grid is idle it calls resumeLoading and then loadRange. loadRange starts the recorded
 * loads for the visible positions and then empties the map.
 */
package finance.yimi.com.finance.activity.service.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import finance.yimi.com.finance.R;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.utils.BitmapCache;
import finance.yimi.com.finance.utils.ImageLoader;
import finance.yimi.com.finance.view.RectImageView;

import java.util.HashMap;
import java.util.List;

public class ImageAdapter extends ArrayAdapter<ImageItem> {
    /**
     * These tags go on a cell's ImageView: REUSABLE once it shows a cached bitmap, NOT_REUSABLE
     * while its picture is pending.
     */
    public static final String REUSABLE_TAG = "itemView_can_resue";
    public static final String NOT_REUSABLE_TAG = "itemView_can_not_resue";

    /**
     * 滚动时暂缓加载的项的ImageView实例，按位置存储
     */
    public HashMap<Integer, RectImageView> thumbnailViews = new HashMap<Integer, RectImageView>();

    public boolean loadingEnabled = true;

    public ImageAdapter(Context context, List<ImageItem> images) {
        super(context, 0, images);
    }

    @Override
    public void clear() {
        thumbnailViews.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.service_micun_image_item, null);
            holder.image = (RectImageView) convertView.findViewById(R.id.img);
            holder.select = (ImageView) convertView.findViewById(R.id.select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled cell whose ImageView is still tagged NOT_REUSABLE_TAG is dropped and a
            // fresh cell is inflated, so that ImageView stays with the position it was handed to
            // ImageLoader or thumbnailViews for.
            if (holder.image.getTag() != null && holder.image.getTag().equals(NOT_REUSABLE_TAG)) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.service_micun_image_item, null);
                holder.image = (RectImageView) convertView.findViewById(R.id.img);
                holder.select = (ImageView) convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            }
        }

        ImageItem item = getItem(position);

        if (item.getSelected() == 0) {
            holder.select.setVisibility(View.GONE);
        } else {
            holder.select.setVisibility(View.VISIBLE);
        }

        try {
            // The path is the thumbnail if non-empty, else the full image, else the empty
            // thumbnail value stays; the cache lookup below is keyed by this chosen path.
            String imagePath = item.getThumbnailPath();

            if (!TextUtils.isEmpty(item.getThumbnailPath())) {
                imagePath = item.getThumbnailPath();
            } else if (!TextUtils.isEmpty(item.getImagePath())) {
                imagePath = item.getImagePath();
            }

            if (BitmapCache.getInstance().get(imagePath) != null) {
                holder.image.setTag(REUSABLE_TAG);
                holder.image.setImageBitmap(BitmapCache.getInstance().get(imagePath));

                // A cached picture needs no deferred load, so any view recorded for this position
                // is dropped.
                if (thumbnailViews.get(position) != null) {
                    thumbnailViews.remove(position);
                }
            } else {
                holder.image.setImageResource(R.mipmap.default_pic);
                if (loadingEnabled) {
                    holder.image.setTag(NOT_REUSABLE_TAG);
                    ImageLoader.getInstance().displayImage(holder.image, item.getThumbnailPath(), item.getImagePath());
                } else {
                    // The latest view bound to a position is the one loadRange loads into.
                    holder.image.setTag(NOT_REUSABLE_TAG);
                    thumbnailViews.put(position, holder.image);
                }
            }

        } catch (Exception e) {
            // 出错时重新刷新列表
            notifyDataSetChanged();
        }

        return convertView;
    }

    public void pauseLoading() {
        loadingEnabled = false;
    }

    public void resumeLoading() {
        loadingEnabled = true;
    }

    public void loadRange(int start, int end) {
        ImageLoader.getInstance().restartExecutor();
        // The loop stops as soon as pauseLoading is called again; with views recorded for 4 to 9
        // and a range of 0 to 11, only positions 4 to 9 start loads.
        for (int i = start; i <= end; i++) {
            if (loadingEnabled) {
                if (thumbnailViews.get(i) != null) {
                    ImageLoader.getInstance().displayImage(thumbnailViews.get(i), getItem(i).getThumbnailPath(), getItem(i).getImagePath());
                }
            } else {
                break;
            }
        }
        // Clearing drops views recorded outside the range or skipped by a pause; those positions
        // load again only when getView binds them anew.
        thumbnailViews.clear();
    }

    public class ViewHolder {
        RectImageView image;
        ImageView select;
    }
}
