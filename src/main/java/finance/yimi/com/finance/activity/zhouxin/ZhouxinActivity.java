/*
 * Shows the user's available weekly-pay advance and fee, lets them agree to terms and confirm an
 * application, and opens the MarsActivity page for the resulting loan. onCreate wires the views
 * and calls loadSalaryInfo, and onResume calls it again. The canLoad flag keeps these calls, and
 * later returns from other screens, from posting overlapping requests. A successful response is
 * stored in salaryInfo by showSalaryInfo, and onClick reads the amount, fee, loan id and need_info
 * flag from it. onActivityResult re-enables loading and reloads after the list, apply or process
 * screens return.
 */
package finance.yimi.com.finance.activity.zhouxin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quabevik.libmarsview.MarsActivity;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.VolleyErrorListener;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DataUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.MarsInfoBuilder;
import finance.yimi.com.finance.utils.NoUnderlineSpan;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.Validator;
import finance.yimi.com.finance.validation.ValidatorUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZhouxinActivity extends BasicActivity implements View.OnClickListener{
    /**
     * The base comes from resolve on the class's simple name, and each later code adds one. For
     * example, a base of 100 gives refresh 101, apply 102, process 103, list 104 and extra 105.
     * onActivityResult matches on the process, list and apply codes.
     */
    private int requestCodeBase = resolve(getClass().getSimpleName());
    private final int requestCodeRefresh=requestCodeBase+1;
    private final int requestCodeApply=requestCodeRefresh+1;
    private final int requestCodeProcess=requestCodeApply+1;
    private final int requestCodeList=requestCodeProcess+1;
    private final int requestCodeExtra=requestCodeList+1;
    private CheckBox agreementCheck;
    /**
     * Holds the last 200 response. It is assigned only in showSalaryInfo and read by onClick for
     * the apply, status-text and submit paths.
     */
    private JSONObject salaryInfo;
    /**
     * Gates loadSalaryInfo so a call while it is false posts nothing. It is set back to true after a
     * successful submit, when a screen started for a result returns and when a load fails, so the
     * next onResume tries again.
     */
    public  boolean canLoad=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_zhouxin_activity);
        setupTitleBar();
        setupViews();
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void setupTitleBar() {
        setDefaultReturn();
        setTitle("周薪");
        setRight(new ButtonConfig("说明", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b1 = new Bundle();
                b1.putString(WebViewActivity.EXTRA_TITLE_KEY, "周薪说明");
                b1.putString(WebViewActivity.EXTRA_URL_KEY, ApiUrls.getInstructionUrl(6));
                startActivityWithExtras(WebViewActivity.class, b1, false);
            }
        }));
    }

    /**
     * The click listeners are set before the first load. On first launch, onCreate and then
     * onResume both call loadSalaryInfo, and the second call finds canLoad false while the first
     * request is still outstanding.
     */
    private void setupViews() {
        agreementCheck = (CheckBox) findViewById(R.id.yimi_zhouxin_check);
        findViewById(R.id.money_salary_con).setOnClickListener(this);
        findViewById(R.id.money_salary_bill_con).setOnClickListener(this);
        findViewById(R.id.yimi_zhouxin_xieyi).setOnClickListener(this);
        loadSalaryInfo();
    }
    @Override
    public void onResume() {
        super.onResume();
        loadSalaryInfo();
    }
    /**
     * The flag is cleared before posting. After a 200 it stays false, so later onResume calls post
     * nothing until onActivityResult or a successful submit sets it again.
     */
    public void loadSalaryInfo() {
        if (canLoad){
            canLoad=false;
            postRequest(ApiUrls.WEEK_SALARY_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                @Override
                public Context getContext() {
                    return ZhouxinActivity.this;
                }

                @Override
                public void onResult(JSONObject jsonObject, int status, int errorLevel) {
                    super.onResult(jsonObject, status, errorLevel);
                    if (200 == status) {
                        showSalaryInfo(jsonObject);
                    } else {
                        canLoad = true;
                    }
                }
            }), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The flag is reset before the shared VolleyErrorListener singleton handles
                    // the error, so a retry is possible on the next onResume.
                    canLoad = true;
                    VolleyErrorListener.getInstance().onErrorResponse(volleyError);
                }
            });
        }

    }
    /**
     * Only delegates to BasicActivity; no message is handled here.
     */
    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
    }

    private void showSalaryInfo(JSONObject jsonObject) {

        salaryInfo = jsonObject;
        // Absent keys fall back to amount "0.00", fee "0" and status 0. Status 0 matches no
        // branch below, so both status panels keep their current visibility.
        String amount = salaryInfo.optString("amount", "0.00");
        String fee = salaryInfo.optString("fee", "0");
        int status = salaryInfo.optInt("advance_status");
        String description = salaryInfo.optString("description", "");
        TextView amountText = (TextView) findViewById(R.id.wallet_number);
        TextView feeText=(TextView)findViewById(R.id.wallet_number_fee);
        TextView applyText = (TextView) findViewById(R.id.money_apply);
        // Only the exact strings "0" and "0.00" disable the apply text, by greying it and making
        // it not clickable. Any other string, such as "12.50", takes the validator branch.
        if (amount.equals("0")||amount.equals("0.00")) {
            applyText.setTextColor(Color.parseColor("#f5f5f5"));
            applyText.setClickable(false);
        } else {
            // A FormValidator is built for applyText with one rule: agreementCheck must be
            // checked.
            ArrayList<Validator> validators = new ArrayList<>();
            final FormValidator formValidator = new FormValidator(applyText, this,
                    ValidatorUtils.addValidator(validators, agreementCheck,
                            new Validator.Rule() {
                                @Override
                                public boolean check(View v) {
                                    return ((CheckBox) v).isChecked();
                                }
                            }));
            // Toggling the checkbox makes the validator re-check its rule. Each run of
            // showSalaryInfo with a non-zero amount builds a new validator and replaces both this
            // listener and applyText's click listener.
            agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    formValidator.revalidate();
                }
            });
            // Clicks on applyText go to formValidator rather than straight to this activity's
            // onClick.
            applyText.setOnClickListener(formValidator);
        }
        amountText.setText(amount);
        // The fee is shown exactly as the server sent it, after a fixed label and before the unit.
        feeText.setText("申请费用："+fee+"元");
        // Status 1 shows the first panel. Status 2 shows the second with the description as a link
        // to ZhouxinProcessActivity (ZhouxinApplyActivity while need_info is 1). Status 3 shows it
        // grey and not clickable, with fixed text when the description is blank.
        if (status == 1) {
            findViewById(R.id.money_oper_status1).setVisibility(View.VISIBLE);
            findViewById(R.id.money_oper_status2).setVisibility(View.GONE);
        } else if (status == 2) {
            findViewById(R.id.money_oper_status2).setVisibility(View.VISIBLE);
            findViewById(R.id.money_oper_status1).setVisibility(View.GONE);
            TextView textView = (TextView) findViewById(R.id.money_oper_text);
            textView.setText(description);
            textView.setTextColor(getResources().getColor(R.color.app_blue));
            textView.setOnClickListener(this);
        } else if (status == 3) {
            findViewById(R.id.money_oper_status2).setVisibility(View.VISIBLE);
            findViewById(R.id.money_oper_status1).setVisibility(View.GONE);
            TextView textView = (TextView) findViewById(R.id.money_oper_text);
            textView.setText(CommonUtils.isNotBlank(description) ? description : "你当前入职企业不支持预借周薪");
            textView.setTextColor(getResources().getColor(R.color.app_gray));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.money_apply: {
                // The prompt shows the raw amount and fee strings plus their sum. The sum is
                // parsed with parseFloatSafe and formatted to two decimals. For example, amount
                // "500" and fee "5" give a total of 505 shown with two decimals.
                String amount = salaryInfo.optString("amount");
                String fee = salaryInfo.optString("fee");
                float amountFloat = DataUtils.parseFloatSafe(amount);
                float feeFloat = DataUtils.parseFloatSafe(fee);
                float total =amountFloat+feeFloat;
                final String prompt = String.format("你申请%s元费用%s元，由示例平台代扣招聘方当月工资中的%s元自动还款。请确认是否继续申请。", amount, fee, DataUtils.formatTwoDecimals(total));
                Html.fromHtml("<u>"+prompt+"</u>");
                // The button callback passed after the null argument posts the submission. The
                // DialogViewsCallback styles the dialog once its views exist.
                DialogUtils.showCustomDialog(this, null,prompt, "我知道了", "继续", null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    // The submit request sends amount and fee as form parameters,
                                    // using the raw strings captured above. On a 200, the amount
                                    // is re-read and reformatted to two decimals, and then
                                    // combined with loan_id into the pay parameters appended after
                                    // "?". canLoad is then set to true so the next onResume
                                    // refreshes the screen. A non-200 response does nothing here
                                    // beyond the base handler.
                                    postRequest(ApiUrls.SUBMIT_WEEK_SALARY_URL,
                                            VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                                        @Override
                                        public Context getContext() {
                                            return ZhouxinActivity.this;
                                        }

                                        @Override
                                        public void onResult(JSONObject jsonObject, int status, int errorLevel) {
                                            super.onResult(jsonObject, status, errorLevel);
                                            if (200 == status) {
                                                String loanId = jsonObject.optString("loan_id");
                                                String amount = salaryInfo.optString("amount");
                                                float amountFloat = DataUtils.parseFloatSafe(amount);
                                                String formattedAmount = DataUtils.formatTwoDecimals(amountFloat);
                                                String queryString = ApiUrls.getWhiteIndexUrl() + "?" + MarsInfoBuilder.buildPayParams(ZhouxinActivity.this, loanId, formattedAmount);
                                                canLoad=true;
                                                MarsActivity.start(ZhouxinActivity.this, queryString);
                                            }
                                        }
                                    }), "amount", amount,"fee", fee);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        }, new DialogUtils.DialogViewsCallback() {
                            @Override
                            public void onViewsReady(TextView title, TextView content, Button negative, Button positive) {
                                // The dialog content gets the same whole-text NoUnderlineSpan as
                                // the contact number, but uses the dialog_prompt link colour. The
                                // positive button is checked for null before it is made blue and
                                // fake-bold.
                                if (content.getText() instanceof  Spannable){
                                    NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
                                    Spannable builderSpan = (Spannable) content.getText();
                                    content.setLinkTextColor(ZhouxinActivity.this.getResources().getColor(R.color.dialog_prompt));
                                    builderSpan.setSpan(noUnderlineSpan, 0, builderSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                if (positive != null) {
                                    positive.setTextColor(ZhouxinActivity.this.getResources().getColor(R.color.app_blue));
                                    positive.getPaint().setFakeBoldText(true);
                                }
                            }
                        });
                break;
            }
            case R.id.money_oper_text: {
                Bundle bundle = new Bundle();
                // When loan_id is absent, an empty string is passed on.
                bundle.putString("loan_id", salaryInfo.optString("loan_id", ""));
                // need_info 1: the applicant's information is still needed, so the form comes first.
                if (salaryInfo.optInt("need_info") == 1) {
                    startActivityForResultWithExtras(ZhouxinApplyActivity.class, bundle, requestCodeApply);
                } else {
                startActivityForResultWithExtras(ZhouxinProcessActivity.class,bundle,requestCodeProcess);
                }
                break;
            }
            case R.id.money_salary_con:
                // The list screen gets no extras and is started for a result, so its return
                // triggers a reload.
                startActivityForResultWithExtras(ZhouxinListActivity.class,null,requestCodeList);
                break;
            case R.id.money_salary_bill_con:
                // The bill page address is joined to the Mars info with "&", unlike the submit
                // path, which uses "?".
                String queryString = ApiUrls.getWhiteIndexFromUrl()  + "&" + MarsInfoBuilder.buildMarsInfo(this);
                MarsActivity.start(this, queryString);
                break;
            case R.id.yimi_zhouxin_xieyi:
                // The terms page is a fixed absolute address built from a host part and a page
                // path, and it opens in WebViewActivity.
                StringBuilder builder = new StringBuilder("https://api.payroll.example:443/").append("pages/jsp/zxLicense.html");
                Bundle b2 = new Bundle();
                b2.putString(WebViewActivity.EXTRA_TITLE_KEY,"服务条款");
                b2.putString(WebViewActivity.EXTRA_URL_KEY, builder.toString());
                startActivityWithExtras(WebViewActivity.class, b2, false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the process, list or apply screens trigger a reload. For these codes
        // super.onActivityResult is not called; all other codes reach it.
        if (requestCode == requestCodeProcess||requestCode==requestCodeList||requestCode==requestCodeApply){
            // The flag must be forced back to true here because it stays false after a successful
            // load. Without this, the reload would post nothing.
            canLoad=true;
            loadSalaryInfo();
        }else {
            if (resultCode==RESULT_SUCCESS){

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
