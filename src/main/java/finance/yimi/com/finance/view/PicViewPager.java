/*
 * Decides page swipes for a pager of zoomable images. When the view under a drag is an
 * ImageViewTouch, that view's canScroll(dx) decides whether the drag stays with the image instead
 * of turning the page.
 */
package finance.yimi.com.finance.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import finance.yimi.com.finance.view.imgzoom.ImageViewTouch;

public class PicViewPager extends ViewPager {

    public PicViewPager(Context context) {
        super(context);
    }

    public PicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            return ((ImageViewTouch) v).canScroll(dx);
        } else {

            // All other views get ViewPager's own check, which also uses checkV and the touch
            // position.
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
