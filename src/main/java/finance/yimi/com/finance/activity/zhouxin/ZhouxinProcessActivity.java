/*
 * Shows the progress of one weekly-salary application, named by the loan_id extra the list screen
 * passes in. onCreate first binds the views and then posts loan_id to the finance-detail URL. A
 * 200 reply is written into the views, and its status code decides which sections and which status
 * image show. The reapply button opens a page in MarsActivity with payment parameters and closes
 * this screen with RESULT_SUCCESS, which the list screen answers by reloading.
 */
package finance.yimi.com.finance.activity.zhouxin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevik.libmarsview.MarsActivity;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.DataUtils;
import finance.yimi.com.finance.utils.MarsInfoBuilder;
import finance.yimi.com.finance.utils.NoUnderlineSpan;
import finance.yimi.com.finance.utils.VolleyHelper;

import org.json.JSONObject;

public class ZhouxinProcessActivity extends BasicActivity implements View.OnClickListener {

	ImageView statusImage;
	TextView amountView;
	TextView feeView;

	TextView jobNameView;
	TextView companyNameView;
	TextView userNameView;
	TextView bankNameView;
	TextView bankNumberView;
	TextView applyDateView;
	TextView payDateView;
	ViewGroup payDateContainer;

	ViewGroup reasonContainer;
	TextView reasonLabel;
	TextView reasonView;

	ViewGroup tipContainer;

	TextView reapplyButton;
	ViewGroup reapplyContainer;

	int nextPage;

	private final int requestCodeDetail = 2000;
	private final int requestCodeReapply = 2001;
	private final int requestCodeExtra = 2002;

	String loanId;
	/**
	 * Starts empty and is filled from the reply's amount field by bindDetail; onClick reads it
	 * when building the reapply parameters.
	 */
	String amountText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_zhouxin_check);
		initViews();
		// initViews must run first, because the reply handler writes into the view fields found
		// there.
		loadDetail();
	}

	private void initViews() {
		setDefaultReturn();
		setTitle("周薪进度");

		statusImage = (ImageView) findViewById(R.id.money_zhouxin_image);
		amountView = (TextView) findViewById(R.id.money_zhouxin_amount);
		feeView = (TextView) findViewById(R.id.money_zhouxin_fee);

		jobNameView = (TextView) findViewById(R.id.job_name);
		companyNameView = (TextView) findViewById(R.id.company_name);
		userNameView = (TextView) findViewById(R.id.money_zhouxin_bankName);
		bankNameView = (TextView) findViewById(R.id.money_zhouxin_bankType);
		bankNumberView = (TextView) findViewById(R.id.money_zhouxin_bankNumber);
		applyDateView = (TextView) findViewById(R.id.money_zhouxin_applyDate);

		payDateContainer = (ViewGroup) findViewById(R.id.money_zhouxin_payDate_con);
		payDateView = (TextView) findViewById(R.id.money_zhouxin_payDate);

		tipContainer = (ViewGroup) findViewById(R.id.flow_tip_container);
		reasonContainer = (ViewGroup) findViewById(R.id.flow_reason_container);
		reasonLabel = (TextView) findViewById(R.id.money_zhouxin_reason_label);
		reasonView = (TextView) findViewById(R.id.money_zhouxin_reason);

		reapplyButton = (TextView) findViewById(R.id.money_zhouxin_reapply);
		reapplyContainer = (ViewGroup) findViewById(R.id.money_zhouxin_reapply_con);

		reapplyButton.setOnClickListener(this);
			TextView tel = (TextView) findViewById(R.id.kefu_tel);
			// Only text that is already Spannable gets the span and the app_gray link colour;
			// plain text is left as it is.
			if (tel.getText() instanceof Spannable) {
				int end = tel.getText().length();
				Spannable spannable = (Spannable) tel.getText();
				NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
				tel.setLinkTextColor(getResources().getColor(R.color.app_gray));
				spannable.setSpan(noUnderlineSpan, 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
	}

	@Override
	protected boolean needsLogin() {
		return true;
	}

	private void bindDetail(JSONObject response) {
		amountView.setText(response.optString("amount"));
		amountText = response.optString("amount");
		feeView.setText(response.optString("fee"));

		jobNameView.setText(response.optString("job_name"));

		// For company "A" with dispatch "B" this shows "A(B)"; optString gives "" for a missing
		// key, so a missing dispatch shows "A()".
		companyNameView.setText(response.optString("company_name") + "("+response.optString("dispatch_name")+")");

		String userName = response.optString("user_name");
		// A blank user name hides the view. The text is still set, so a later non-blank name shows
		// again.
		if(!CommonUtils.isNotBlank(userName)){
			userNameView.setVisibility(View.GONE);
		}else{
			userNameView.setVisibility(View.VISIBLE);
		}
		userNameView.setText(userName);

		// When the bank name is blank the view is hidden and its old text is left in place.
		if(!CommonUtils.isNotBlank(response.optString("bank_name"))){
			bankNameView.setVisibility(View.GONE);
		}else{
			bankNameView.setVisibility(View.VISIBLE);
			bankNameView.setText(response.optString("bank_name"));
		}
		bankNumberView.setText(response.optString("bc_number"));
		applyDateView.setText(response.optString("apply_time"));

		nextPage = response.optInt("next_page", 0);
		reasonView.setText(response.optString("back_reason"));

		int status = response.optInt("status");
		// Reapply is hidden by default; only statuses 3 and 5 show it again below.
		reapplyContainer.setVisibility(View.GONE);

		// Statuses 3, 5 and 8 show the tip block; any other status hides it.
		if (status == 3 || status == 5 || status == 8) {
			tipContainer.setVisibility(View.VISIBLE);
			// This method only ever makes the reason block visible, so when the reason is blank
			// its visibility is whatever the layout gave it.
			if (CommonUtils.isNotBlank(response.optString("back_reason"))) {
				reasonContainer.setVisibility(View.VISIBLE);
			}
			if (status == 3) {
				reasonLabel.setText("退回原由");
				reapplyContainer.setVisibility(View.VISIBLE);
			} else if (status == 5) {
				reasonLabel.setText("退回原由");
				reapplyContainer.setVisibility(View.VISIBLE);
			} else {
				reasonLabel.setText("拒绝原因");
			}
		} else {
			tipContainer.setVisibility(View.GONE);
		}

		// Only statuses 4 and 6 show a pay date.
		if (status == 4 || status == 6) {
			payDateContainer.setVisibility(View.VISIBLE);
			payDateView.setText(response.optString("pay_time"));
		} else {
			payDateContainer.setVisibility(View.GONE);
		}

		// The image is made visible for every status. A status with no case here, such as 0 when
		// the key is missing (optInt's default), keeps the image the layout gave it. Status 6
		// shares status 4's image.
		statusImage.setVisibility(View.VISIBLE);
		switch (status) {
			case 1:
				statusImage.setImageResource(R.mipmap.money_zhouxin_1);
				break;
			case 2:
				statusImage.setImageResource(R.mipmap.money_zhouxin_2);
				break;
			case 3:
				statusImage.setImageResource(R.mipmap.money_zhouxin_3);
				break;
			case 4:
				statusImage.setImageResource(R.mipmap.money_zhouxin_4);
				break;
			case 6:
				statusImage.setImageResource(R.mipmap.money_zhouxin_4);
				break;
			case 5:
				statusImage.setImageResource(R.mipmap.money_zhouxin_5);
				break;
			case 8:
				statusImage.setImageResource(R.mipmap.money_zhouxin_8);
				break;
		}
	}

	private void loadDetail() {
		Bundle bundle = this.getIntent().getExtras();
		// With no extras, loanId stays null and is still posted as the loan_id value.
		if(bundle != null){
			loanId = bundle.getString("loan_id");
		}
		postRequest(ApiUrls.FINANCE_DETAIL_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
			@Override
			public Context getContext() {
				return ZhouxinProcessActivity.this;
			}

			@Override
			public void onResult(JSONObject response, int errcode, int errorLevel) {
				super.onResult(response, errcode, errorLevel);
				// Any code other than 200 leaves the views as the layout set them, apart from what
				// super.onResult does.
				if (200 == errcode) {
					bindDetail(response);
				}
			}
		}), "loan_id", loanId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.money_zhouxin_reapply:
			// strip the trailing currency unit before parsing the amount
			if(amountText.substring(amountText.length()-1,amountText.length()).equals("元")){
				amountText = amountText.substring(0,amountText.length()-1);
			}
			float amountValue = DataUtils.parseFloatSafe(amountText);
			String formattedAmount = DataUtils.formatTwoDecimals(amountValue);
			// The page URL is the white index URL, then "?", then the query string MarsInfoBuilder
			// builds from this activity, loanId and the two-decimal amount.
			MarsActivity.start(this,ApiUrls.getWhiteIndexUrl()+ "?"    + MarsInfoBuilder.buildPayParams(this , loanId ,formattedAmount) );
			// RESULT_SUCCESS tells the list screen to reload from page 1 once this screen has
			// finished.
			setResult(RESULT_SUCCESS);
			finish();

				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a reapply request that returns RESULT_SUCCESS passes the same code on up and closes this
		// screen. Every other result goes to BasicActivity.
		if (resultCode == RESULT_SUCCESS && requestCode == requestCodeReapply) {
			setResult(RESULT_SUCCESS);
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
