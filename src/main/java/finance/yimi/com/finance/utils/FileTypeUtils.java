package finance.yimi.com.finance.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FileTypeUtils {

    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_OTHER = "other";

    private static final Set<String> PHOTO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));

    /**
     * "photo" for an image extension (any case, without the dot), "other" for anything else.
     */
    public static String getFileType(String ext) {
        if (ext != null && PHOTO_EXTENSIONS.contains(ext.toLowerCase(Locale.US))) {
            return TYPE_PHOTO;
        }
        return TYPE_OTHER;
    }
}
