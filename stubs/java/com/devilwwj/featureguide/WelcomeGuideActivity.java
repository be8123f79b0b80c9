// Stand-in for the featureguide library's com.devilwwj.featureguide.WelcomeGuideActivity: a few swipeable guide
// pages built in code; the last one's button sets "first_open" and opens the app's launcher activity.
package com.devilwwj.featureguide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devilwwj.featureguide.utils.PrefUtils;

public class WelcomeGuideActivity extends Activity {

    public static final String KEY_FIRST_OPEN = "first_open";

    private static final int[] PAGE_COLORS = {0xFF3F7FD0, 0xFF2FA37A, 0xFFE08A2C};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGE_COLORS.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = buildPage(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }

    private View buildPage(int position) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(PAGE_COLORS[position]);
        TextView text = new TextView(this);
        text.setTextColor(Color.WHITE);
        text.setTextSize(24);
        text.setGravity(Gravity.CENTER);
        text.setText((position + 1) + " / " + PAGE_COLORS.length);
        page.addView(text);
        if (position == PAGE_COLORS.length - 1) {
            Button start = new Button(this);
            start.setText("立即体验");
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishGuide();
                }
            });
            page.addView(start);
        }
        return page;
    }

    private void finishGuide() {
        PrefUtils.putBoolean(this, KEY_FIRST_OPEN, true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
