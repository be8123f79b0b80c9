/*
 * Binds Photo items to views, each showing a thumbnail with a delete button. An item whose
 * thumbnail path is blank is drawn as an add placeholder without that button. Thumbnails starting
 * with "http" are fetched through VolleyHelper and cached on disk under a name from CommonUtils.
 * Other paths are decoded from local files and kept in the shared BitmapCache. Delete taps are
 * passed to the OnPhotoDeleteListener given to the constructor.
 */
package finance.yimi.com.finance.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import finance.yimi.com.finance.R;
import finance.yimi.com.finance.module.Photo;
import finance.yimi.com.finance.response.BaseBitmapResponseHandler;
import finance.yimi.com.finance.utils.BitmapCache;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.util.List;

public class PhotoAdapter extends ArrayAdapter<Photo> {

    private int maxCount = 4;
    /**
     * Receives the Photo whose delete button was tapped. The adapter itself does not remove the
     * item from its list.
     */
    public interface OnPhotoDeleteListener {
        void onDelete(Photo photo);
    }
    public OnPhotoDeleteListener deleteListener = null;

    public PhotoAdapter(Context context, List<Photo> photos, int maxCount, OnPhotoDeleteListener listener) {
        super(context, 0, photos);
        this.maxCount = maxCount;
        this.deleteListener = listener;
    }

    private class PhotoViewHolder {
        ImageView imageView;
        ImageView deleteView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PhotoViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.service_fanxian_pub_photo_item, null);
            viewHolder = new PhotoViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.micun_pub_photo_img);
            viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.micun_pub_photo_del);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PhotoViewHolder) convertView.getTag();
        }

        final Photo item = getItem(position);
        // The delete button is shown by default and hidden only for the placeholder, so a reused
        // view that was a placeholder gets its button back.
        viewHolder.deleteView.setVisibility(View.VISIBLE);
        final String thumbnail = item.getThumbnail_img();
        final ImageView thumbView = viewHolder.imageView;
        // The view remembers which thumbnail it shows now, for a download that ends after reuse.
        thumbView.setTag(thumbnail);
        if (!CommonUtils.isNotBlank(thumbnail)) {
            viewHolder.imageView.setImageResource(R.mipmap.idcard_plus);
            viewHolder.deleteView.setVisibility(View.GONE);
        } else {
            // A default picture fills the view until the real bitmap is set, so a reused view
            // never shows the previous photo in the meantime. The default stays if a local file
            // cannot be decoded.
            viewHolder.imageView.setImageResource(R.mipmap.default_pic);
            if (thumbnail.startsWith("http")) {
                VolleyHelper.loadImage(getContext(), thumbnail, VolleyHelper.wrapBitmapListener(new BaseBitmapResponseHandler() {

                    @Override
                    public Context getContext() {
                        return PhotoAdapter.this.getContext();
                    }

                    @Override
                    public String getName() {
                        // The cache file sits in the app's image cache folder under a name that
                        // CommonUtils.getCacheKey derives from the URL.
                        return CommonUtils.getDir(getContext(), "/YIMI_FINA/cache/img/") + CommonUtils.getCacheKey(thumbnail);
                    }

                    @Override
                    public void onResponse(Bitmap response) {
                        // Writes to the ImageView captured at bind time, unless it has been bound
                        // to another photo since.
                        if (thumbnail.equals(thumbView.getTag())) {
                            thumbView.setImageBitmap(response);
                        }
                    }
                }));
            } else if (BitmapCache.getInstance().get(thumbnail) == null) {
                //本地图片,本地没有
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnail);
                // decodeFile returns null when the file is missing or is not an image. In that
                // case nothing is cached, so the decode is tried again on the next bind.
                if (bitmap != null) {
                    viewHolder.imageView.setImageBitmap(bitmap);
                    BitmapCache.getInstance().put(thumbnail, bitmap);
                }
            } else {
                viewHolder.imageView.setImageBitmap(BitmapCache.getInstance().get(thumbnail));
            }
            // A new listener is made on each bind, so it captures the Photo at this position
            // rather than one from an earlier bind of the view.
            viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(item);
                    }
                }
            });
        }

        return convertView;
    }
}
