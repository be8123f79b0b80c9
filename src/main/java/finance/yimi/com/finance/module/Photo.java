package finance.yimi.com.finance.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一张待上传的照片: img is the picked file, thumbnail_img the compressed copy that is shown and
 * uploaded, or an http URL for a photo already on the server. A blank thumbnail marks the add slot.
 */
public class Photo implements Parcelable {
    private String img;
    private String thumbnail_img;

    public Photo() {
    }

    protected Photo(Parcel in) {
        img = in.readString();
        thumbnail_img = in.readString();
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getThumbnail_img() {
        return thumbnail_img;
    }

    public void setThumbnail_img(String thumbnail_img) {
        this.thumbnail_img = thumbnail_img;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(img);
        dest.writeString(thumbnail_img);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
