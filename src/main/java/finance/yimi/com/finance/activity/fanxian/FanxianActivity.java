/*
 * Shows one product's advance cashback offer and lets the user apply for it. On creation the
 * activity posts the product id from the launching intent. A status-200 response is stored in info
 * and rendered by showInfo, which decides whether the apply button is active. Tapping apply opens
 * a confirmation dialog; confirming posts the submit request and, on success, opens
 * FanxianApplyActivity. When that activity returns, the offer is loaded again. onClick reads info,
 * so it relies on showInfo having run first, which is the only place the apply button gets a
 * listener.
 */
package finance.yimi.com.finance.activity.fanxian;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DataUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.NoUnderlineSpan;
import finance.yimi.com.finance.utils.VolleyHelper;
import finance.yimi.com.finance.validation.FormValidator;
import finance.yimi.com.finance.validation.ValidatorUtils;
import finance.yimi.com.finance.validation.Validator;

import java.util.ArrayList;

import org.json.JSONObject;

public class FanxianActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Last offer response from the server; onClick reads amount and fee from it.
     */
    private JSONObject info;
    private String productId;
    /**
     * Request code is derived from the class's simple name by resolve, and the apply code is one
     * above it; onActivityResult matches returns from FanxianApplyActivity by this value.
     */
    private final int baseRequestCode = resolve(getClass().getSimpleName());
    private final int applyRequestCode = baseRequestCode + 1;
    private CheckBox agreeCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_fanxian_activity);
        // Also starts the first network load, so the layout must be set before the views are
        // looked up.
        initViews();
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    private void initViews() {
        setTitle("提前返现");
        setDefaultReturn();
        agreeCheckBox = (CheckBox) findViewById(R.id.yimi_fanxian_check);
        findViewById(R.id.yimi_fanxian_xieyi).setOnClickListener(this);
        // Registering the agreement link before the load lets it respond while the request is in
        // flight.
        loadFanxian();
    }

    public void loadFanxian() {
        Bundle extras = getIntent().getExtras();
        // Without extras productId keeps its current value, which is null on first load, and that
        // value is still sent as pid.
        if (null != extras) {
            productId = extras.getString("pid");
        }
        postRequest(ApiUrls.ADVANCE_CASHBACK_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return FanxianActivity.this;
            }

            @Override
            public void onResult(JSONObject object, int status, int errorLevel) {
                super.onResult(object, status, errorLevel);
                // Only status 200 is handled here; any other status goes only to the base
                // handler's onResult and leaves the screen unchanged.
                switch (status) {
                    case 200:
                        showInfo(object);
                        break;
                }
            }
        }), "pid", productId);
    }

    @Override
    public void handlerMessage(Message msg) {
        super.handlerMessage(msg);
    }

    private void showInfo(JSONObject object) {
        info = object;
        // Defaults keep the view filled when fields are missing; a missing amount becomes "0.00"
        // and so disables the apply button below.
        String amount = info.optString("amount", "0.00");
        String fee = info.optString("fee", "0");
        String description = info.optString("description", "");
        TextView amountView = (TextView) findViewById(R.id.wallet_number);
        TextView feeView = (TextView) findViewById(R.id.wallet_number_fee);

        TextView tvFlowTip = (TextView) findViewById(R.id.flow_tip);
        // A blank description hides the tip row instead of showing an empty line.
        if (!CommonUtils.isNotBlank(description)) {
            tvFlowTip.setVisibility(View.GONE);
        } else {
            tvFlowTip.setVisibility(View.VISIBLE);
            tvFlowTip.setText(description);
        }
        TextView kefuTel = (TextView) findViewById(R.id.kefu_tel);
        // The span only applies when the layout text is Spannable; it covers the whole text, and
        // the link colour is set to the app gray.
        if (kefuTel.getText() instanceof Spannable) {
            NoUnderlineSpan span = new NoUnderlineSpan();
            Spannable spannable = (Spannable) kefuTel.getText();
            int end = spannable.length();
            int textColor = getResources().getColor(R.color.app_gray);
            kefuTel.setLinkTextColor(textColor);
            spannable.setSpan(span, 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        TextView moneyApply = (TextView) findViewById(R.id.money_apply);
        // Only the exact strings "0" and "0.00" count as nothing to claim. The button is then
        // grayed, made non-clickable and gets no listener.
        if (amount.equals("0") || amount.equals("0.00")) {
            moneyApply.setTextColor(Color.parseColor("#f5f5f5"));
            moneyApply.setClickable(false);
        } else {
            moneyApply.setOnClickListener(this);

            // The validator ties the apply button to one rule, that the agreement checkbox is
            // checked, and receives this activity in its constructor.
            final ArrayList<Validator> validators = new ArrayList<>();
            final FormValidator validator = new FormValidator(moneyApply, this,
                    ValidatorUtils.addValidator(validators, agreeCheckBox, new Validator.Rule() {
                        @Override
                        public boolean check(View view) {
                            return ((CheckBox) view).isChecked();
                        }
                    }));
            // Each change to the checkbox re-runs the rule, so the button's state follows the
            // checkbox.
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    validator.revalidate();
                }
            });
            // Replaces the listener set just above, so clicks on the apply button go through the
            // validator.
            moneyApply.setOnClickListener(validator);
        }
        amountView.setText(amount);
        feeView.setText("申请费用：" + fee + "元");
        // Shows the first status panel and hides the second each time an offer is rendered.
        findViewById(R.id.money_oper_status1).setVisibility(View.VISIBLE);
        findViewById(R.id.money_oper_status2).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.money_apply:
                final String amount = info.optString("amount");
                final String fee = info.optString("fee");
                // The total in the prompt is amount plus fee, parsed as floats and formatted to
                // two decimals; for example amount "100.00" and fee "5" give 105.0 before
                // formatting.
                DialogUtils.showCustomDialog(this, null, String.format("如果满足返现条件没有申请费用也不用还款，如果不满足则需自行还款提前返现和申请费用共%s元，请确认是否继续申请。", DataUtils.formatTwoDecimals(DataUtils.parseFloatSafe(amount) + DataUtils.parseFloatSafe(fee))),
                        "我知道了", "继续", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Runs only from the dialog's confirm button. It sends the same
                                // amount, fee and pid that were read for the prompt.
                                postRequest(ApiUrls.SUBMIT_ADVANCE_CASHBACK_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
                                    @Override
                                    public Context getContext() {
                                        return FanxianActivity.this;
                                    }

                                    @Override
                                    public void onResult(JSONObject object, int status, int errorLevel) {
                                        super.onResult(object, status, errorLevel);
                                        switch (status) {
                                            case 200:
                                                Bundle bundle = new Bundle();
                                                bundle.putString("loan_id", object.optString("loan_id"));
                                                // Passes the server's loan_id and uses
                                                // applyRequestCode so the return triggers a reload.
                                                FanxianActivity.this.startActivityForResultWithExtras(FanxianApplyActivity.class, bundle, applyRequestCode);
                                                break;
                                        }
                                    }
                                }), "amount", amount, "fee", fee, "pid", productId);
                            }
                        }, new DialogUtils.DialogViewsCallback() {
                            @Override
                            public void onViewsReady(TextView titleView, TextView contentView,
                                                     Button leftBtn, Button rightBtn) {
                                // Styles the dialog text the same way as the service phone text,
                                // using the dialog prompt colour for links.
                                if (contentView.getText() instanceof Spannable) {
                                    NoUnderlineSpan span = new NoUnderlineSpan();
                                    Spannable spannable = (Spannable) contentView.getText();
                                    int end = spannable.length();
                                    int textColor = FanxianActivity.this.getResources().getColor(R.color.dialog_prompt);
                                    contentView.setLinkTextColor(textColor);
                                    spannable.setSpan(span, 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                // The confirm button is styled only if the dialog supplies one.
                                if (rightBtn != null) {
                                    rightBtn.setTextColor(FanxianActivity.this.getResources().getColor(R.color.app_blue));
                                    rightBtn.getPaint().setFakeBoldText(true);
                                }
                            }
                        });


                break;
            case R.id.yimi_fanxian_xieyi:
                Bundle bundle = new Bundle();
                // Builds the address of the terms page, which opens in the web view with a fixed
                // title.
                StringBuilder url = new StringBuilder("https://api.lender.example:443/").append("pages/jsp/tqfxLicense.html");
                bundle.putString(WebViewActivity.EXTRA_TITLE_KEY, "服务条款");
                bundle.putString(WebViewActivity.EXTRA_URL_KEY, url.toString());
                startActivityWithExtras(WebViewActivity.class, bundle, false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code from the apply screen, including cancel, reloads the offer so amount and
        // button state are current. Other request codes go to the base class.
        if (requestCode == applyRequestCode) {

            loadFanxian();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
