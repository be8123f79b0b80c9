/*
 * Lays out a GridView with every row at full height instead of a scrolling region. Each measure
 * pass replaces the height spec with a large AT_MOST spec, so the grid reports the height of all
 * its rows.
 */
package finance.yimi.com.finance.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridview extends GridView {
    private float scale = 0;

    public MyGridview(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public MyGridview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public MyGridview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The shift by two keeps the size inside the bits a MeasureSpec has for size, because the
        // top two bits carry the mode; AT_MOST lets the grid take the full height its rows need.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
