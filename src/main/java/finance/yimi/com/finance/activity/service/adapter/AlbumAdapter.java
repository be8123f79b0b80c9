/*
 * Binds each Album to a grid cell showing its first image and a caption of bucket name and count,
 * so a bucket named Screenshots holding 12 images reads Screenshots(12).
 */
package finance.yimi.com.finance.activity.service.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import finance.yimi.com.finance.R;
import finance.yimi.com.finance.module.Album;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.utils.ImageLoader;
import finance.yimi.com.finance.view.RectImageView;

import java.util.List;

public class AlbumAdapter extends ArrayAdapter<Album> {

    public AlbumAdapter(Context context, List<Album> albums) {
        // Resource id 0 goes unused, because getView inflates its own item layout.
        super(context, 0, albums);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled cell carries its ViewHolder as its tag, so the id lookups happen once per
        // inflated cell.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.service_micun_album_item, null);
            holder.image = (RectImageView) convertView.findViewById(R.id.img);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An album with an empty image list shows the default picture under its own name.
        try {
            Album album = getItem(position);
            ImageItem item = album.getImageList().isEmpty() ? null : album.getImageList().get(0);
            if (item != null) {
                ImageLoader.getInstance().displayImage(holder.image, item.getThumbnailPath(), item.getImagePath());
            } else {
                holder.image.setImageResource(R.mipmap.default_pic);
            }
            holder.name.setText(album.getBucketName() + "(" + album.getCount() + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public class ViewHolder {
        RectImageView image;
        TextView name;
    }
}
