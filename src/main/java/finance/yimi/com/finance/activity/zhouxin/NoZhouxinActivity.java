/*
 * Builds a static weekly-pay screen with a title bar, a styled contact number, optional configured
 * text and an apply button that hands off to the main app. onCreate sets the layout and then calls
 * setupViews, which wires everything once. The title bar's right button opens WebViewActivity with
 * an instruction page. The content view keeps its layout text unless the config lookup returns
 * non-blank text.
 */
package finance.yimi.com.finance.activity.zhouxin;

import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.WebViewActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.config.AppConstants;
import finance.yimi.com.finance.utils.AppLauncher;
import finance.yimi.com.finance.utils.BasicConfigManager;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.NoUnderlineSpan;

public class NoZhouxinActivity  extends BasicActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_zhouxin_activity);
        setupViews();
    }

    private void setupViews() {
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
        findViewById(R.id.money_apply).setOnClickListener(this);
        String content=BasicConfigManager.findInstruction(AppConstants.CONFIG_NO_ZHOUXIN);
        TextView kefuTel=(TextView)findViewById(R.id.kefu_tel);
        // Spans can only be attached in place when the TextView already holds a Spannable. The
        // NoUnderlineSpan covers the whole text from 0 to length. SPAN_INCLUSIVE_EXCLUSIVE means
        // text inserted at the start is covered and text inserted at the end is not.
        if ( kefuTel.getText() instanceof  Spannable){
            NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
            Spannable builderSpan = (Spannable) kefuTel.getText();
            kefuTel.setLinkTextColor(getResources().getColor(R.color.app_blue));
            builderSpan.setSpan(noUnderlineSpan, 0, builderSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // A blank or absent configured instruction leaves the layout's own text in place.
        if (CommonUtils.isNotBlank(content)){
            ((TextView)findViewById(R.id.content)).setText(content);
        }
    }

    @Override
    public void onClick(View v) {
        // Only money_apply does anything; other ids fall through to default.
        switch (v.getId()){
            case R.id.money_apply:
                AppLauncher.launchMainApp(this, getHandler());
                break;
            default:
                break;
        }
    }
}
