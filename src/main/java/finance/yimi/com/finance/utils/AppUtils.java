package finance.yimi.com.finance.utils;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * Closes the stream if there is one; a failure to close is only logged.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 刷新时间, e.g. "03-15 09:30".
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    /**
     * 省市名称合并: "江苏省" and "常州市" give "江苏省常州市"; a city named like its province (北京市)
     * is shown once.
     */
    public static String mergeRegionNames(String province, String city) {
        return province.equals(city) ? city : province + city;
    }
}
