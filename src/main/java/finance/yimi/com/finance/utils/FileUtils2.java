package finance.yimi.com.finance.utils;

public class FileUtils2 {

    /**
     * The part after the last '/', e.g. "/sdcard/a/b.jpg" gives "b.jpg"; a path without '/' is
     * returned whole.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The extension of the file name without the dot, e.g. "jpg" for "/a/b.jpg"; "" when there is
     * none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
