/*
 * Sizes an image view as a square based on its width. Measuring takes the width from the parent's
 * spec, then measures the image with that width as an exact size for both sides, so a view 240px
 * wide becomes 240 by 240.
 */
package finance.yimi.com.finance.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 长方形组建 取宽度为基准
 */
public class RectImageView extends AppCompatImageView {
    public RectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the spec's size for EXACTLY and AT_MOST, and 0 for
        // UNSPECIFIED, which then makes the view 0 by 0.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int childWidthSize = getMeasuredWidth();
        //高度和宽度一样
        heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        // Both specs are now EXACTLY the width, so the height spec the parent passed in is
        // ignored.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
