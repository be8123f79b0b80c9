/*
 * Shows one salary record in detail. loadSalaryDetail posts the pid from the launching intent to
 * the salary detail endpoint. On code 200, bindSalaryData fills in the company, the date, the
 * additions block, the deductions block, the total and the explanation block from the reply. The
 * title starts from the salary_prefix_title extra and is replaced by the reply's month when that
 * is not blank. Code 2101 is accepted by checkErrorCode and shows the empty-state container
 * instead. onCreate has to run initViews before loadSalaryDetail, because the reply handler writes
 * into the views that initViews looks up.
 */
package finance.yimi.com.finance.activity.salary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.response.BaseJsonResponseHandler;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.NoUnderlineSpan;
import finance.yimi.com.finance.utils.VolleyHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalaryProcessActivity extends BasicActivity implements
        View.OnClickListener{
	private final int requestCodeLoad = 2000;
	private final int requestCodeNoData = 2001;
	private final int requestCodeExtra = 2002;
	/**
	 * The view fields are looked up once in initViews and written only by bindSalaryData.
	 */
	TextView companyName ;
	TextView applyDate;
	
	TextView moneyZhouxinAmountVal;
	TextView moneyZhouxinAmount;
	ViewGroup amountDetailContainer;
	
	TextView minusTotalView;
	TextView minusLabelView;
	ViewGroup minusDetailContainer;
	
	TextView moneyZhouxinSalaryVal;
	TextView moneyZhouxinSalary;
	
	TextView processIntro;
	ViewGroup processIntroContainer;
	/**
	 * Read from the intent extras in loadSalaryDetail; it stays null when there are no extras and
	 * is sent as it is.
	 */
	String pid;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mine_salary_check);
		initViews();
		loadSalaryDetail();
	}
	
	private void initViews(){
    	this.setDefaultReturn();
    	// The title defaults to "工资详情" and takes the month prefix passed from the list screen, so
    	// a title shows before the request returns.
    	Bundle bd = this.getIntent().getExtras();
    	String title = "工资详情";
    	if(bd != null){
    		String pretitle = bd.getString("salary_prefix_title");
    		if(CommonUtils.isNotBlank(pretitle)){
    			title = pretitle + "工资详情";
    		}
    	}
        setTitle(title);
      companyName = (TextView)findViewById(R.id.company_name);
      applyDate = (TextView)findViewById(R.id.apply_date);
      
      moneyZhouxinAmountVal = (TextView)findViewById(R.id.money_zhouxin_amount_val);
      moneyZhouxinAmount = (TextView)findViewById(R.id.money_zhouxin_amount);
      // Despite the "plus" ids, these two views show the salary_minus (deduction) total and label.
      minusTotalView = (TextView)findViewById(R.id.money_zhouxin_plus_val);
      minusLabelView = (TextView)findViewById(R.id.money_zhouxin_plus);
      
      moneyZhouxinSalaryVal = (TextView)findViewById(R.id.money_zhouxin_salary_val);
      moneyZhouxinSalary = (TextView)findViewById(R.id.money_zhouxin_salary);
      
      processIntro = (TextView)findViewById(R.id.money_process_intro);
      amountDetailContainer = (ViewGroup)findViewById(R.id.money_zhouxin_amount_detail_con);
      this.processIntroContainer =  (ViewGroup)findViewById(R.id.money_process_intro_con);
      this.minusDetailContainer =  (ViewGroup)findViewById(R.id.money_zhouxin_plus_detail_con);
      TextView tv = (TextView)findViewById(R.id.kefu_tel);
      // Same styling as on the list screen: a whole-text NoUnderlineSpan and the app_blue link
      // colour, applied only to Spannable text.
      if(tv.getText() instanceof Spannable){
          NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
          Spannable oldText = (Spannable)tv.getText();
          tv.setLinkTextColor(getResources().getColor(R.color.app_blue));
          
          oldText.setSpan(noUnderlineSpan, 0, oldText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      }
    }
	
	@Override
	protected boolean needsLogin() {
        return true;
    }
	  
    /**
     * In each of the three blocks, a missing object leaves its views untouched. A present object
     * whose detail array is empty or missing hides the matching container.
     */
    private void bindSalaryData(JSONObject obj){
    	this.companyName.setText(obj.optString("company_name"));
    	this.applyDate.setText(obj.optString("create_time"));
    	
    	// Defaults to "", so when month is absent the later labels become just "应发工资" or "工资说明".
    	String preTitle = obj.optString("month", "");
    	if(CommonUtils.isNotBlank(preTitle)){
    		setTitle(preTitle + "工资详情");
    	}
    	JSONObject amountObj = obj.optJSONObject("salary_add");
    	if(amountObj != null){
    		this.moneyZhouxinAmountVal.setText(amountObj.optString("total"));
    		
    		// Each detail entry inflates one mine_salary_check_item row showing its name and
    		// value; for example, three entries add three rows in array order.
    		JSONArray detail = amountObj.optJSONArray("detail");
        	if(detail != null && detail.length() > 0){
        		amountDetailContainer.setVisibility(View.VISIBLE);
        		for(int i = 0; i < detail.length(); i ++){
        			JSONObject itemObject = detail.optJSONObject(i);
        			View oneItem = LayoutInflater.from(this).inflate(R.layout.mine_salary_check_item, null);
        			TextView tv = (TextView)oneItem.findViewById(R.id.salary_item_name);
        			tv.setText(itemObject.optString("name"));
        			tv = (TextView)oneItem.findViewById(R.id.salary_item_value);
        			tv.setText(itemObject.optString("value"));
        			
        			amountDetailContainer.addView(oneItem);
        		}
        	}else{
        		amountDetailContainer.setVisibility(View.GONE);
        	}
    	}
    	
    	// The salary_minus object is shown in the minus views and minusDetailContainer.
    	JSONObject minusObj = obj.optJSONObject("salary_minus");
    	if(minusObj != null){
    		minusTotalView.setText(minusObj.optString("total"));
    		JSONArray detail = minusObj.optJSONArray("detail");
        	if(detail != null && detail.length() > 0){
        		minusDetailContainer.setVisibility(View.VISIBLE);
        		for(int i = 0; i < detail.length(); i ++){
        			JSONObject itemObject = detail.optJSONObject(i);
        			View oneItem = LayoutInflater.from(this).inflate(R.layout.mine_salary_check_item, null);
        			TextView tv = (TextView)oneItem.findViewById(R.id.salary_item_name);
        			tv.setText(itemObject.optString("name"));
        			tv = (TextView)oneItem.findViewById(R.id.salary_item_value);
        			tv.setText(itemObject.optString("value"));
        			
        			minusDetailContainer.addView(oneItem);
        		}
        	}else{
        		minusDetailContainer.setVisibility(View.GONE);
        	}
    	}
    	
    	this.moneyZhouxinSalaryVal.setText(obj.optString("salary_total"));
    	// The label is the month followed by "应发工资", e.g. an empty month gives the bare suffix.
    	this.moneyZhouxinSalary.setText(preTitle + "应发工资");
    	JSONObject processObj = obj.optJSONObject("salary_explain");
    	if(processObj != null){
    		// This block toggles money_zhouxin_advance_con_intro rather than
    		// processIntroContainer, while the rows themselves go into processIntroContainer.
    		this.processIntro.setText(preTitle + "工资说明");
    		JSONArray detail = processObj.optJSONArray("detail");
        	if(detail != null && detail.length() > 0){
        		this.findViewById(R.id.money_zhouxin_advance_con_intro).setVisibility(View.VISIBLE);
        		for(int i = 0; i < detail.length(); i ++){
        			JSONObject itemObject = detail.optJSONObject(i);
        			View oneItem = LayoutInflater.from(this).inflate(R.layout.mine_salary_check_item, null);
        			TextView tv = (TextView)oneItem.findViewById(R.id.salary_item_name);
        			tv.setText(itemObject.optString("name"));
        			tv = (TextView)oneItem.findViewById(R.id.salary_item_value);
        			tv.setText(itemObject.optString("value"));
        			
        			this.processIntroContainer.addView(oneItem);
        		}
        	}else{
        		this.findViewById(R.id.money_zhouxin_advance_con_intro).setVisibility(View.GONE);
        	}
    	}
    }
    private void loadSalaryDetail(){

		Bundle bd = this.getIntent().getExtras();
		if(bd != null){
			// Only the pid extra is read here; the month extra was already used for the title in
			// initViews.
			this.pid = bd.getString("pid");
		}

		postRequest(ApiUrls.SALARY_DETAIL_URL, VolleyHelper.wrapJsonListener(new BaseJsonResponseHandler() {
            @Override
            public Context getContext() {
                return SalaryProcessActivity.this;
            }

            @Override
            public int checkErrorCode(int errorCode) {
                // The base mapping is kept for every other code; only 2101 is overridden, and 0 is
                // returned in place of the base result.
                int ret = super.checkErrorCode(errorCode);
                // 2101 means no salary data; it is not treated as an error
                if(errorCode == 2101){
                    ret = 0;
                }
                return ret;
            }

            @Override
            public void onResult(JSONObject content, int errorCode, int errorLevel) {
                super.onResult(content, errorCode, errorLevel);
                // Codes other than 200 and 2101 leave the screen unchanged after the base handler
                // has run.
                if(200 == errorCode){
                    bindSalaryData(content);
                    findViewById(R.id.no_item_container).setVisibility(View.GONE);
                }else if(2101 == errorCode){
                    findViewById(R.id.no_item_container).setVisibility(View.VISIBLE);
                }
            }
        }), "pid", this.pid);
	}
 
	@Override
	protected void handlerMessage(Message msg) {
		super.handlerMessage(msg);
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * 回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	}

}
