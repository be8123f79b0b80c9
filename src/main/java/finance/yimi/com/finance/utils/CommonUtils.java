package finance.yimi.com.finance.utils;

import android.content.Context;

import finance.yimi.com.finance.crypto.Md5;

import java.io.File;
import java.util.regex.Pattern;

public class CommonUtils {

    /**
     * 中国大陆手机号: 11 digits, starting with 1 and a second digit from 3 to 9.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * null, "" and whitespace-only strings are blank.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isPhoneNumber(String s) {
        return s != null && MOBILE_PATTERN.matcher(s).matches();
    }

    /**
     * The directory dir (e.g. "/YIMI_FINA/cache/img/") inside the app's cache directory, created if
     * missing. The result ends with "/", so a file name from getCacheKey can be appended directly.
     */
    public static String getDir(Context context, String dir) {
        String path = context.getCacheDir().getAbsolutePath() + dir;
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 由URL得到缓存文件名: the MD5 of the url in hex plus ".jpg", since cached images are written as
     * JPEG. The same url always gives the same name.
     */
    public static String getCacheKey(String url) {
        return Md5.md5Digest(url) + ".jpg";
    }
}
