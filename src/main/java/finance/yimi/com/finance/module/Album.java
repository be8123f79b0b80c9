package finance.yimi.com.finance.module;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册(图片目录): its name and its images; the count is the number of images.
 */
public class Album {
    private String bucketName;
    private List<ImageItem> imageList = new ArrayList<ImageItem>();

    public Album(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    /**
     * The list is an ArrayList, so callers may hand it on as a parcelable array list.
     */
    public List<ImageItem> getImageList() {
        return imageList;
    }

    public int getCount() {
        return imageList.size();
    }
}
