/*
 * Loads the images that MediaStore lists on external storage and groups them by bucket into Album
 * objects, each album's images newest first. getAlbums can first build a map from image id to
 * thumbnail path, then reads the image cursor once, adding each row to its bucket's album. Albums
 * come back in the order their newest image appears.
 */
package finance.yimi.com.finance.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import finance.yimi.com.finance.module.Album;
import finance.yimi.com.finance.module.ImageItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 相册: the device's images from MediaStore, grouped by bucket (folder), newest image first.
 */
public class AlbumLoader {

    private static AlbumLoader instance = null;

    private AlbumLoader() {
    }

    public static synchronized AlbumLoader getInstance() {
        if (instance == null) {
            instance = new AlbumLoader();
        }
        return instance;
    }

    /**
     * withThumbnails: also look up the system's thumbnail file of each image; without it the
     * thumbnail path stays empty and the image itself is shown scaled down.
     */
    public Collection<Album> getAlbums(Context context, boolean withThumbnails) {
        ContentResolver resolver = context.getContentResolver();
        // Without thumbnails the empty map makes every lookup below miss, so each item gets "" as
        // its thumbnail path.
        Map<String, String> thumbnails = withThumbnails ? getThumbnails(resolver) : new HashMap<String, String>();
        // Insertion order is kept, so with the DATE_MODIFIED DESC sort the album holding the
        // newest image comes first.
        Map<String, Album> albums = new LinkedHashMap<String, Album>();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // The query can give null; then an empty collection is returned.
        if (cursor == null) {
            return albums.values();
        }
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the columns array: 0 id, 1 file path, 2 bucket id, 3
                // bucket name.
                String path = cursor.getString(1);
                if (CommonUtils.isBlank(path)) {
                    continue;
                }
                String bucketId = cursor.getString(2);
                Album album = albums.get(bucketId);
                if (album == null) {
                    // An album takes the bucket name of the first row met for that bucket id.
                    album = new Album(cursor.getString(3));
                    albums.put(bucketId, album);
                }
                // Thumbnails are keyed by image id as text, matching the IMAGE_ID column read in
                // getThumbnails.
                String thumbnail = thumbnails.get(cursor.getString(0));
                album.getImageList().add(new ImageItem(path, thumbnail == null ? "" : thumbnail));
            }
        } finally {
            cursor.close();
        }
        return albums.values();
    }

    private Map<String, String> getThumbnails(ContentResolver resolver) {
        Map<String, String> thumbnails = new HashMap<String, String>();
        Cursor cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA}, null, null, null);
        if (cursor == null) {
            return thumbnails;
        }
        try {
            while (cursor.moveToNext()) {
                // When one image has several thumbnail rows, the last one read replaces the
                // others.
                thumbnails.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return thumbnails;
    }
}
