/*
 * Presents the 提前返现 screen. Its title bar has a 说明 button that opens instruction page 8 in
 * WebViewActivity, and an apply button hands off to AppLauncher.launchMainApp. The
 * customer-service text gets a link colour and an underline-free span, and the body text is
 * replaced by the configured instruction only when that text is not blank.
 */
package finance.yimi.com.finance.activity.fanxian;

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

public class NoFanxianActivity extends BasicActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_fanxian_activity);
        initViews();
    }

    private void initViews() {
        setTitle("提前返现");
        setDefaultReturn();

        // The extras carry the title and URL keys that WebViewActivity reads.
        setRight(new ButtonConfig("说明", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString(WebViewActivity.EXTRA_TITLE_KEY, "提前返现说明");
                extras.putString(WebViewActivity.EXTRA_URL_KEY, ApiUrls.getInstructionUrl(8));
                startActivityWithExtras(WebViewActivity.class, extras, false);
            }
        }));

        findViewById(R.id.money_apply).setOnClickListener(this);

        String content = BasicConfigManager.findInstruction(AppConstants.CONFIG_NO_FANXIAN);
        TextView textView = (TextView)findViewById(R.id.kefu_tel);
        // The span can only be attached when the TextView already holds its text as a Spannable;
        // any other text type would fail the cast, so the styling is skipped.
        if(textView.getText() instanceof Spannable) {
            NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
            Spannable textViewSpannable = (Spannable)textView.getText();
            textView.setLinkTextColor(getResources().getColor(R.color.app_blue));
            // The span covers the whole text, from 0 to its length, so every link in it loses its
            // underline.
            textViewSpannable.setSpan(noUnderlineSpan, 0, textViewSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // When the config has no text, or only blank text, the layout's default text for
        // R.id.content stays.
        if(CommonUtils.isNotBlank(content)){
            ((TextView)findViewById(R.id.content)).setText(content);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the apply button is registered with this listener; any other id does nothing.
            case R.id.money_apply:
                AppLauncher.launchMainApp(this, getHandler());
                break;
            default:
                break;
        }
    }
}
