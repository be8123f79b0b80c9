package finance.yimi.com.finance.utils;

import org.json.JSONObject;

public class JsonValidator {
    /**
     * json正确性验证, 目前总是返回true
     *
     * @param json
     * @return
     */
    public static boolean isValid(JSONObject json) {
        // Accepts every object, including null, so nothing is ever rejected.
        return true;
    }
}
