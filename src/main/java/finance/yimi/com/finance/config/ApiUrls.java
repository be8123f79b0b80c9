/*
 * Builds the endpoint addresses the client calls: fixed host constants, static URL strings formed
 * by appending a path to BASE_URL, and getter methods that assemble further paths when called.
 * BASE_URL is read from the system property "finance.api.base_url" and falls back to the
 * production host. The static URL fields are computed once, when the class is initialized, so a
 * later change to BASE_URL does not reach them. The getter methods read BASE_URL on every call and
 * so do see a change. The white-list pages are built from H5_BASE_URL instead of BASE_URL.
 */
package finance.yimi.com.finance.config;

public class ApiUrls {

    public static final String BASE_URL_PROD = "https://api.service.example:443/";
    public static final String BASE_URL_WEB = "http://m.mobile.example/";
    public static final String BL_INDEX_URL = "https://h5.portal.example/bl/index";
    public static final String BL_INTRODUCE_URL = "https://h5.portal.example/bl/introduce";
    public static final String H5_BASE_URL = "https://h5.portal.example";
    public static final String APP_BASE_URL = "https://app.portal.example";

    /**
     * The fallback equals BASE_URL_PROD, so with no property set every API endpoint points at the
     * production host. A property value must end in "/" because the paths below are appended
     * without a leading slash.
     */
    public static String BASE_URL = System.getProperty("finance.api.base_url", "https://api.service.example:443/");

    public static String MOBILE_VERIFY_KEY_URL = BASE_URL + "user/mobile_verify_key.json";
    public static String MOBILE_VERIFY_URL = BASE_URL + "user/mobile_verify.json";
    public static String REGISTER_URL = BASE_URL + "user/register.json";
    public static String LOGIN_URL = BASE_URL + "user/login.json";
    public static String LOGIN_STATUS_URL = BASE_URL + "user/login_status.json";
    public static String LOGOUT_URL = BASE_URL + "user/logout.json";
    public static String CHANGE_PASSWORD_URL = BASE_URL + "user/change_password.json";
    public static String CHANGE_MOBILE_URL = BASE_URL + "user/change_mobile.json";
    public static String FIND_PASSWORD_URL = BASE_URL + "user/find_password.json";
    public static String UPLOAD_AVATAR_URL = BASE_URL + "user/upload_avatar.json";
    /**
     * Resolves to the same address as LOGIN_STATUS_URL.
     */
    public static String LOGIN_STATUS_SECONDARY_URL = BASE_URL + "user/login_status.json";
    public static String CONTACTS_SUBMIT_URL = BASE_URL + "user/contacts_submit.json";
    // 强制更新
    public static String FORCE_UPDATE_URL = BASE_URL + "common/force_update.json";
    public static String SALARY_LIST_URL = BASE_URL + "common/salary_list.json";
    public static String SALARY_DETAIL_URL = BASE_URL + "common/salary_detail.json";
    public static String CHECK_ID_CARD_URL = BASE_URL + "user/check_id_card.json";
    public static String BIND_ID_CARD_URL = BASE_URL + "user/bind_id_card.json";
    public static String SALARY_FUNCTION_CHECK_URL = BASE_URL + "salary/function_check.json";
    public static String WEEK_SALARY_URL = BASE_URL + "salary/week_salary.json";
    public static String SUBMIT_WEEK_SALARY_URL = BASE_URL + "salary/submit_week_salary.json";
    public static String WEEK_SALARY_LIST_URL = BASE_URL + "salary/week_salary_list.json";

    // 消息中心
    public static String MESSAGE_BOARD_URL = BASE_URL + "common/message_board.json";
    public static String FINANCE_DETAIL_URL = BASE_URL + "common/finance_detail.json";
    public static String MY_MESSAGE_URL = BASE_URL + "common/my_message.json";

    // 返现
    public static String CASHBACK_FUNCTION_CHECK_URL = BASE_URL + "cashback/function_check.json";
    public static String ADVANCE_CASHBACK_LIST_URL = BASE_URL + "cashback/advance_cashback_list.json";
    /**
     * Resolves to the same address as FINANCE_DETAIL_URL.
     */
    public static String FINANCE_DETAIL_ALT_URL = BASE_URL + "common/finance_detail.json";
    public static String ADVANCE_CASHBACK_URL = BASE_URL + "cashback/advance_cashback.json";
    public static String SUBMIT_ADVANCE_CASHBACK_URL = BASE_URL + "cashback/submit_advance_cashback.json";
    public static String CASHBACK_ADVANCE_RESUBMIT_URL = BASE_URL + "cashback/cashback_advance_resubmit.json";
    public static String CASHBACK_CHECK_URL = BASE_URL + "cashback/check.json";
    public static String CASHBACK_CHECK_LIST_URL = BASE_URL + "cashback/check_list.json";
    public static String CASHBACK_CHECK_SUBMIT_URL = BASE_URL + "cashback/check_submit.json";

    /**
     * Starts a StringBuilder from the current BASE_URL on each call, so the result follows any
     * reassignment of BASE_URL. The other getters below that start from BASE_URL work the same
     * way.
     */
    public static String getPersonInfoUrl() {
        StringBuilder personInfoUrl = new StringBuilder(BASE_URL);
        personInfoUrl.append("common/person_info.json");
        return personInfoUrl.toString();
    }

    public static String getSubmitPersonInfoUrl() {
        StringBuilder submitPersonInfoUrl = new StringBuilder(BASE_URL);
        submitPersonInfoUrl.append("common/submit_person_info.json");
        return submitPersonInfoUrl.toString();
    }

    public static String getBankcardInfoUrl() {
        StringBuilder bankcardInfoURL = new StringBuilder(BASE_URL);
        bankcardInfoURL.append("common/bankcard_info.json");
        return bankcardInfoURL.toString();
    }

    public static String getSubmitBankcardInfoUrl() {
        StringBuilder submitBankcardInfoUrl = new StringBuilder(BASE_URL);
        submitBankcardInfoUrl.append("common/submit_bankcard_info.json");
        return submitBankcardInfoUrl.toString();
    }

    public static String getWorkInfoUrl() {
        StringBuilder workInfoUrl = new StringBuilder(BASE_URL);
        workInfoUrl.append("common/work_info.json");
        return workInfoUrl.toString();
    }

    public static String getSubmitWorkInfoUrl() {
        StringBuilder submitWorkInfoUrl = new StringBuilder(BASE_URL);
        submitWorkInfoUrl.append("common/submit_work_info.json");
        return submitWorkInfoUrl.toString();
    }

    public static String getInstructionUrl(int category){
        StringBuilder getInstructionUrl = new StringBuilder(BASE_URL);
        getInstructionUrl.append("common/get_instruction.json?category=").append(category);
        return getInstructionUrl.toString();
    }

    public static String getDocumentInfoUrl() {
        StringBuilder documentInfoUrl = new StringBuilder(BASE_URL);
        documentInfoUrl.append("common/document_info.json");
        return documentInfoUrl.toString();
    }

    public static String getAreaInfoUrl() {
        StringBuilder areaInfoUrl = new StringBuilder(BASE_URL);
        areaInfoUrl.append("common/area_info.json");
        return areaInfoUrl.toString();
    }

    public static String getWhiteIndexUrl() {
        StringBuilder whiteIndexUrl = new StringBuilder(H5_BASE_URL);
        whiteIndexUrl.append("/white/index");
        return whiteIndexUrl.toString();
    }

    /**
     * Same page as getWhiteIndexUrl, plus a fixed jumpFrom query value of "03".
     */
    public static String getWhiteIndexFromUrl() {
        StringBuilder whiteIndexFromUrl = new StringBuilder(H5_BASE_URL);
        whiteIndexFromUrl.append("/white/index?jumpFrom=03");
        return whiteIndexFromUrl.toString();
    }

}
