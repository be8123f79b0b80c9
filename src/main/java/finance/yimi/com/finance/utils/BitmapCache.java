package finance.yimi.com.finance.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 内存图片缓存, keyed by file path or URL. It holds at most an eighth of the heap; the least
 * recently used bitmaps are dropped first.
 */
public class BitmapCache {

    private static BitmapCache instance = null;

    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        put(key, bitmap, true);
    }

    /**
     * With replace false an entry already cached under key is kept. A null key or bitmap is not
     * cached.
     */
    public void put(String key, Bitmap bitmap, boolean replace) {
        if (key == null || bitmap == null) {
            return;
        }
        if (replace || cache.get(key) == null) {
            cache.put(key, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
