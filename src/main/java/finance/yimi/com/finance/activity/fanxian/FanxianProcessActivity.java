/*
 * Shows the progress of one advance cashback application. It fetches a detail object from
 * FINANCE_DETAIL_ALT_URL with the pid and loan_id from the intent extras, and showDetail turns its
 * status code into which containers, labels, buttons and status image are visible. The next_page
 * and to_check values saved from that reply decide what the resubmit button does: it either posts
 * a resubmit by loan_id or opens one of the FanxianApply forms, with a reminder dialog first when
 * to_check is 1. A RESULT_SUCCESS back from that flow closes this page with the same result, and
 * onRefresh reloads the detail.
 */
package finance.yimi.com.finance.activity.fanxian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.zhouxin.ZhouxinApplySuccessActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.NoUnderlineSpan;
import finance.yimi.com.finance.utils.VolleyHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FanxianProcessActivity extends BasicActivity implements View.OnClickListener{

    /**
     * Request codes are consecutive offsets from the value resolve returns for the class name.
     * applyRequestCode is the one onActivityResult reacts to, and punchRequestCode is used when
     * opening the punch page.
     */
    private final int processRequestCode = resolve(getClass().getSimpleName());
    private final int applyRequestCode = processRequestCode + 1;
    private final int reapplyRequestCode = applyRequestCode + 1;
    private final int punchRequestCode = reapplyRequestCode + 1;
    ImageView statusImage;
    TextView amountView, feeView, jobNameView, companyView, dispatchView, userNameView, bankNameView, bankNumberView, applyDateView, payDateView,description1View,description2View;
    ViewGroup payDateContainer,repaymentContainer, tipContainer1,tipContainer2, reasonContainer, reapplyContainer,billContainer;
    TextView reapplyButton,punchButton,reasonLabel,reasonView;
    /**
     * Copied from next_page and to_check on each detail reply, with 0 when a key is missing.
     * onClick reads them, so before the first reply both are 0.
     */
    int nextPage,toCheck;
    /**
     * loanId and pid are read from the intent extras on each loadDetail. pid is filled from the
     * reply only when the extras left it blank.
     */
    String loanId;
    private String pid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_fanxian_check);
        initViews();
        loadDetail();
    }

    private void initViews() {
        setDefaultReturn();
        setTitle("提前返现进度");
        statusImage = (ImageView) findViewById(R.id.money_zhouxin_image);
        amountView = (TextView) findViewById(R.id.money_zhouxin_amount);
        feeView    = (TextView)findViewById(R.id.money_zhouxin_fee);
        jobNameView    = (TextView)findViewById(R.id.job_name);
        companyView    = (TextView)findViewById(R.id.company_name);
        dispatchView    = (TextView)findViewById(R.id.dispatch_nick);
        userNameView = (TextView)findViewById(R.id.money_zhouxin_bankName);
        bankNameView = (TextView)findViewById(R.id.money_zhouxin_bankType);
        bankNumberView = (TextView)findViewById(R.id.money_zhouxin_bankNumber);
        applyDateView = (TextView)findViewById(R.id.money_zhouxin_applyDate);
        payDateContainer = (ViewGroup)findViewById(R.id.money_zhouxin_payDate_con);
        repaymentContainer = (ViewGroup)findViewById(R.id.money_fanxian_huankuai_con);
        payDateView = (TextView)findViewById(R.id.money_zhouxin_payDate);

        tipContainer1 = (ViewGroup)findViewById(R.id.flow_tip_container1);
        tipContainer2 = (ViewGroup)findViewById(R.id.flow_tip_container2);
        reasonContainer = (ViewGroup)findViewById(R.id.flow_reason_container);
        reasonLabel	= (TextView)findViewById(R.id.money_zhouxin_reason_label);
        reasonView = (TextView)findViewById(R.id.money_zhouxin_reason);

        description1View = (TextView)findViewById(R.id.description1);
        description2View = (TextView)findViewById(R.id.description2);

        reapplyButton   = (TextView)findViewById(R.id.money_zhouxin_reapply);
        punchButton   = (TextView)findViewById(R.id.money_zhouxin_punch);
        reapplyContainer   = (ViewGroup)findViewById(R.id.money_zhouxin_reapply_con);
        billContainer   = (ViewGroup)findViewById(R.id.bill_container);
        reapplyButton.setOnClickListener(this);
        punchButton.setOnClickListener(this);


        // Both service-number texts get a NoUnderlineSpan over their full length and a gray link
        // color. The span is applied only when the TextView already holds Spannable text, so plain
        // text is left as it is.
        TextView kefuText = (TextView)findViewById(R.id.kefu_tel);
        TextView kefuText2 = (TextView)findViewById(R.id.kefu_tel2);
        if(kefuText.getText() instanceof Spannable){
            NoUnderlineSpan noLine = new NoUnderlineSpan();
            Spannable s = (Spannable)kefuText.getText();
            kefuText.setLinkTextColor(getResources().getColor(R.color.salary_text_gray));
            s.setSpan(noLine, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        if(kefuText2.getText() instanceof Spannable){
            NoUnderlineSpan noLine = new NoUnderlineSpan();
            Spannable s = (Spannable)kefuText2.getText();
            kefuText2.setLinkTextColor(getResources().getColor(R.color.salary_text_gray));
            s.setSpan(noLine, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void showDetail(JSONObject detail) {

        // Fields are filled with optString, so a missing key shows as an empty string rather than
        // throwing.
        amountView.setText( detail.optString("amount") );
        feeView.setText( detail.optString("fee") );

        jobNameView.setText( detail.optString("job_name") );
        companyView.setText( detail.optString("company_name") );
        dispatchView.setText( detail.optString("dispatch_name") );

        String userName = detail.optString("user_name");
        userNameView.setText( userName );

        String bankName = detail.optString("bank_name");
        // Extras take precedence: the reply's pid is taken only when none was passed in. That pid
        // is then sent with later requests and passed to the forms and the punch page.
        if (CommonUtils.isNotBlank(pid)==false){
            pid=detail.optString("pid");
        }
        // A blank bank name hides that line instead of showing an empty row.
        if(CommonUtils.isNotBlank(bankName) == false){
            bankNameView.setVisibility(View.GONE);
        }else{
            bankNameView.setVisibility(View.VISIBLE);
            bankNameView.setText( detail.optString("bank_name") );
        }
        bankNumberView.setText( detail.optString("bc_number") );
        applyDateView.setText( detail.optString("apply_time") );
        nextPage=detail.optInt("next_page",0);
        toCheck=detail.optInt("to_check",0);

        reasonView.setText(detail.optString("back_reason") );

        // Status drives the rest of the method, and order matters because later branches can
        // override visibility set earlier, as case 4 does for the tip boxes.
        int status = detail.optInt("status");

        // Hidden first, so a refresh that moves away from status 3 or 5 removes the resubmit area,
        // and away from a reason the reason box.
        reapplyContainer.setVisibility(View.GONE);
        reasonContainer.setVisibility(View.GONE);
        // Status 4 leaves tipContainer2's visibility to the case 4 branch below, which picks
        // between the two tip boxes. Statuses 6 and 8 hide it, and every other status shows it
        // with the description.
        if(status == 4){
            description2View.setText(detail.optString("description"));
        }else if(status != 6 && status != 8){
            tipContainer2.setVisibility(View.VISIBLE);
            description2View.setText(detail.optString("description"));
        }else{
            tipContainer2.setVisibility(View.GONE);
        }
        // The reason box shows for 3, 5 and 8 only when back_reason is non-blank. Statuses 3 and 5
        // also show the resubmit area with its own label, while 8 only sets a different reason
        // label.
        if (status == 3 || status == 5 || status == 8){
            if(CommonUtils.isNotBlank(detail.optString("back_reason"))) {
                reasonContainer.setVisibility(View.VISIBLE);
            }
            if(status == 3 || status == 5){
                reasonLabel.setText("退回原由");
                reapplyContainer.setVisibility(View.VISIBLE);
                // The button text differs between nextPage 0, which onClick resubmits directly,
                // and any other value, which opens a form.
                if (nextPage==0)
                   reapplyButton.setText("重新提交");
                else
                   reapplyButton.setText("重新填写");

                // toCheck 1 reveals the punch button, which opens FanxianPunchActivity for this
                // loan.
                if (toCheck==1) {
                    punchButton.setVisibility(View.VISIBLE);
                }
            }else{
                reasonLabel.setText("拒绝原因");
            }
        }

        if(status == 4 || status == 6){
            payDateContainer.setVisibility(View.VISIBLE);
            payDateView.setText(detail.optString("pay_time"));
        }else{
            payDateContainer.setVisibility(View.GONE);
        }
        // The image is made visible for every status, but only 1 to 6 and 8 set a picture. Any
        // other status keeps whatever image the view already had.
        statusImage.setVisibility(View.VISIBLE);
        switch (status) {
            case 1:
                statusImage.setImageResource(R.mipmap.money_fanxian_1);
                break;
            case 2:
                statusImage.setImageResource(R.mipmap.money_fanxian_2);
                break;
            case 3:
                statusImage.setImageResource(R.mipmap.money_fanxian_3);
                break;
            case 4:
                statusImage.setImageResource(R.mipmap.money_fanxian_4);
                // In status 4, a non-blank payback_amount shows tip box 1 with the description and
                // the bill container with the payback bank details, and hides tip box 2. Otherwise
                // tip box 2 is the only tip shown.
                String paybackAmount = detail.optString("payback_amount");
                if(CommonUtils.isNotBlank(paybackAmount)){
                    tipContainer1.setVisibility(View.VISIBLE);
                    tipContainer2.setVisibility(View.GONE);
                    description1View.setText(detail.optString("description"));
                    billContainer.setVisibility(View.VISIBLE);
                    ((TextView)billContainer.findViewById(R.id.money_fanxain_amount)).setText(paybackAmount);
                    ((TextView)billContainer.findViewById(R.id.money_fanxain_bank)).setText(detail.optString("payback_bank"));
                    ((TextView)billContainer.findViewById(R.id.money_fanxain_bank_username)).setText(detail.optString("payback_account"));
                    ((TextView)billContainer.findViewById(R.id.money_fanxain_bank_userinfo)).setText(detail.optString("payback_cardnum"));
                }else{
                    tipContainer1.setVisibility(View.GONE);
                    tipContainer2.setVisibility(View.VISIBLE);
                }

                break;
            case 5:
                statusImage.setImageResource(R.mipmap.money_fanxian_5);
                break;
            case 6:
                // Status 6 reuses back_reason as the text of the repayment container.
                repaymentContainer.setVisibility(View.VISIBLE);
                ((TextView)repaymentContainer.findViewById(R.id.money_fanxian_huankuai_desc)).setText(detail.optString("back_reason"));
                statusImage.setImageResource(R.mipmap.money_fanxian_6);
                break;
            case 8:
                statusImage.setImageResource(R.mipmap.money_fanxian_8);
                break;
        }
    }

    private void loadDetail() {
        // Extras are read again on every load, so an onRefresh reload asks for the same loan as
        // the first load.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            loanId = bundle.getString("loan_id");
            pid = bundle.getString("pid");
        }

        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

            @Override
            public Context getContext() {
                return FanxianProcessActivity.this;
            }

            @Override
            public void onResult(JSONObject result, int status, int errorLevel) {
                super.onResult(result, status, errorLevel);
                // Only a 200 status redraws the page; other replies leave the views as they were.
                if (200 == status) {
                    showDetail(result);
                }
            }
        });
        postRequest(ApiUrls.FINANCE_DETAIL_ALT_URL, listener, "pid", pid, "loan_id", loanId);
    }

    @Override
    protected void handlerMessage(Message msg) {
        super.handlerMessage(msg);
    }

    @Override
    public void onClick(View v) {
        // The bundle carries loan_id and pid for whichever form opens. The dialog listener below
        // captures it, so it is filled before the dialog is shown.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.money_zhouxin_reapply:
                bundle.putString("loan_id", loanId);
                bundle.putString("pid", pid);
                // With toCheck 1, a reminder dialog comes first and the branching on nextPage runs
                // only from the dialog's listener. There, 0 posts the resubmit, 1 and 2 open
                // FanxianApplyActivity and FanxianApplyIIActivity, and anything else opens
                // FanxianApplyIIIActivity.
                if (toCheck==1){
                    DialogUtils.showCustomDialog(this, null, "你的出勤打卡天数一定要够哦，否则会导致退回耽误你的时间。", "我知道了", "继续", null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (nextPage==0)
                                    {
                                        // This path sends the resubmit through a params map and
                                        // the other path through key-value arguments; both send
                                        // only loan_id.
                                        Map<String,String> params=new HashMap<String,String>();
                                        params.put("loan_id",loanId);
                                        Response.Listener<JSONObject> listener = VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

                                            @Override
                                            public Context getContext() {
                                                return FanxianProcessActivity.this;
                                            }

                                            @Override
                                            public void onResult(JSONObject result, int status, int errorLevel) {
                                                super.onResult(result, status, errorLevel);
                                                if (200 == status) {
                                                    // A successful resubmit opens
                                                    // ZhouxinApplySuccessActivity under
                                                    // applyRequestCode, so whatever result it returns is
                                                    // checked by onActivityResult like one from the
                                                    // forms.
                                                    startActivityForResultWithExtras(ZhouxinApplySuccessActivity.class, null, applyRequestCode);
                                                }
                                            }
                                        });
                                        postRequest(ApiUrls.CASHBACK_ADVANCE_RESUBMIT_URL, listener,params);
                                    }else if(nextPage==1){
                                        startActivityForResultWithExtras(FanxianApplyActivity.class, bundle, applyRequestCode);
                                        return;
                                    }else if(nextPage==2){
                                        startActivityForResultWithExtras(FanxianApplyIIActivity.class, bundle, applyRequestCode);
                                        return;
                                    }else {
                                        startActivityForResultWithExtras(FanxianApplyIIIActivity.class, bundle, applyRequestCode);
                                        return;
                                    }
                                }
                            },null);
                } else {
                    // Without attendance checking, nextPage 0 resubmits by loan_id as above, with
                    // no reminder. nextPage 1 and 2 pick their forms, and any other value opens
                    // FanxianApplyIIIActivity.
                    if(nextPage == 0){
                        postRequest(ApiUrls.CASHBACK_ADVANCE_RESUBMIT_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {

                            @Override
                            public Context getContext() {
                                return FanxianProcessActivity.this;
                            }

                            @Override
                            public void onResult(JSONObject result, int status, int errorLevel) {
                                super.onResult(result, status, errorLevel);
                                if (200 == status) {
                                    startActivityForResultWithExtras(ZhouxinApplySuccessActivity.class, null, applyRequestCode);
                                }
                            }
                        }), "loan_id", loanId);
                    }else if(nextPage == 1){
                        startActivityForResultWithExtras(FanxianApplyActivity.class, bundle, applyRequestCode);
                    }else if(nextPage == 2){
                        startActivityForResultWithExtras(FanxianApplyIIActivity.class, bundle, applyRequestCode);
                    }else{
                        startActivityForResultWithExtras(FanxianApplyIIIActivity.class, bundle, applyRequestCode);
                    }
                }
                break;

            case R.id.money_zhouxin_punch:
                // A fresh bundle with the same loan_id and pid opens the punch page under
                // punchRequestCode, whose result goes to the superclass.
                Bundle bundle2 = new Bundle();
                bundle2.putString("loan_id", loanId);
                bundle2.putString("pid", pid);
                startActivityForResultWithExtras(FanxianPunchActivity.class, bundle2, punchRequestCode);
                break;
            default:
                break;
        }
    }

    public void commit(int type){
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Reloads the detail through the same request as onCreate, and showDetail redraws every
        // status-dependent area from the new reply.
        loadDetail();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_SUCCESS result from the apply flow is passed up and this page closes, so the list
        // that opened it reloads. Other results go to the base class.
        if(resultCode==RESULT_SUCCESS && requestCode==applyRequestCode ){
            setResult(RESULT_SUCCESS);
            finish();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
