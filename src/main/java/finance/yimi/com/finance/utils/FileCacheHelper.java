package finance.yimi.com.finance.utils;

import android.content.Context;
import android.os.Environment;

import finance.yimi.com.finance.config.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件缓存路径. The cache directory and file name of a url are the ones CommonUtils gives, so a file
 * written to CommonUtils.getDir(context, dir) + CommonUtils.getCacheKey(url) is found here again.
 */
public class FileCacheHelper {

    private static FileCacheHelper instance = null;

    private FileCacheHelper() {
    }

    public static synchronized FileCacheHelper getInstance() {
        if (instance == null) {
            instance = new FileCacheHelper();
        }
        return instance;
    }

    public String getCacheDir(Context context, String dir) {
        return CommonUtils.getDir(context, dir);
    }

    public String getInternalDir(Context context, String dir) {
        return CommonUtils.getDir(context, dir);
    }

    public String getCacheKey(String url) {
        return CommonUtils.getCacheKey(url);
    }

    public String getFileName(String url) {
        return CommonUtils.getCacheKey(url);
    }

    public String getCachePath(String url) {
        return CommonUtils.getCacheKey(url);
    }

    /**
     * The local file of an image: an http url maps to its file in the image cache directory, any
     * other path is already local and is returned as it is.
     */
    public String getCachedFilePath(Context context, String path) {
        if (path != null && path.startsWith("http")) {
            return CommonUtils.getDir(context, AppConstants.IMAGE_CACHE_DIR) + CommonUtils.getCacheKey(path);
        }
        return path;
    }

    /**
     * A directory for pictures the user saves: on the SD card when it is mounted, otherwise in the
     * app's files. Created if missing; ends with "/".
     */
    public String getImageDir(Context context, String dir) {
        File root = FileUtils.isExternalStorageMounted() ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        File file = new File(root, dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + "/";
    }

    /**
     * A new file name from the current time, e.g. "IMG_20170305_142501_123.jpg" for ext ".jpg".
     */
    public String generateFileName(String ext) {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date()) + ext;
    }

    /**
     * Copies src to dst, replacing dst. Returns false when src cannot be read or dst written.
     */
    public boolean copyFile(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            AppUtils.closeStream(in);
            AppUtils.closeStream(out);
        }
    }

    /**
     * Files can be cached while the SD card, where the app keeps its pictures, is mounted.
     */
    public boolean isCacheEnabled() {
        return FileUtils.isExternalStorageMounted();
    }
}
