/*
 * One album image, passed between screens as a Parcelable. writeToParcel writes imagePath,
 * thumbnailPath and selected in that order, and the Parcel constructor reads them back in the same
 * order, so any change must be made to both. selected is the only field with a setter, and the
 * public constructor leaves it at 0.
 */
package finance.yimi.com.finance.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相册中的一张图片. The thumbnail path may be empty; selected is 1 when picked, else 0.
 */
public class ImageItem implements Parcelable {
    private String imagePath;
    private String thumbnailPath;
    private int selected;

    public ImageItem(String imagePath, String thumbnailPath) {
        this.imagePath = imagePath;
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; otherwise the strings
     * and the flag end up in the wrong fields.
     */
    protected ImageItem(Parcel in) {
        imagePath = in.readString();
        thumbnailPath = in.readString();
        selected = in.readInt();
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imagePath);
        dest.writeString(thumbnailPath);
        dest.writeInt(selected);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances, for example from a
     * parcelable array list, and newArray sizes the result array.
     */
    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
