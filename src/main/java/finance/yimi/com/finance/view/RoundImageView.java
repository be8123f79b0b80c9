/*
 * Draws a square image view as a circle over a grey disc. Measuring makes the view square from its
 * smaller side, and layout stores the full bounds in rect. draw stacks three layers: a grey filled
 * circle, a second grey circle inset by strokeWidth, and a SRC_IN layer holding the image. The
 * image therefore shows only where the circles left pixels. The scale type is fixed to center crop
 * when the view is built.
 */
package finance.yimi.com.finance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class RoundImageView extends AppCompatImageView {

    private final RectF rect = new RectF();
    private float borderWidth = 0;
    private float strokeWidth = 0;
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint();

    public RoundImageView(Context context) {
        super(context);
        initPaints();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {

        setScaleType(ImageView.ScaleType.CENTER_CROP);

        maskPaint.setAntiAlias(true);
        // When the image layer is restored, SRC_IN keeps its pixels only where the layers below
        // have colour, which clips the image to the circle.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        borderPaint.setAntiAlias(true);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The widths are scaled by screen density, so values in the fields act as dp; both start
        // at 0, so the padding set below is 0.
        borderWidth = metrics.density * borderWidth;
        strokeWidth = metrics.density * strokeWidth;

        setPadding((int) strokeWidth, (int) strokeWidth, (int) strokeWidth, (int) strokeWidth);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int mWidth = getWidth();
        int mHeight = getHeight();
        // Bounds start at 0,0 in view coordinates, so rect.right / 2 and rect.bottom / 2 are the
        // centre.
        rect.set(0, 0, mWidth, mHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int childWidthSize = getMeasuredWidth();
        int childHeightSize = getMeasuredHeight();
        //高度和宽度一样
        if (childWidthSize == 0 || childHeightSize == 0) {
            // If one side measured 0, as from an UNSPECIFIED spec, the other side is used, so 300
            // by 0 becomes 300 by 300.
            heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(childWidthSize, childHeightSize), MeasureSpec.EXACTLY);
        } else {
            // Otherwise the smaller side wins, so 300 by 200 becomes 200 by 200, which keeps the
            // circle radius rect.right / 2 inside the view.
            heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(childWidthSize, childHeightSize), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        invalidate();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        invalidate();
        super.setImageResource(resId);
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            borderPaint.setColor(Color.rgb(200, 199, 204));
            canvas.saveLayer(rect, borderPaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            canvas.drawCircle(rect.right / 2, rect.bottom / 2, rect.right / 2, borderPaint);
            canvas.saveLayer(rect, borderPaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            // With strokeWidth 0 this circle matches the first one, so no visible ring remains
            // around the image.
            canvas.drawCircle(rect.right / 2, rect.bottom / 2, rect.right / 2 - strokeWidth, borderPaint);
            canvas.saveLayer(rect, maskPaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            // The view and its image draw into the SRC_IN layer opened just above.
            super.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each restore pops one saved layer, innermost first, compositing the image layer onto the
        // circles and then the circles onto the canvas.
        canvas.restore();
        canvas.restore();
        canvas.restore();
    }
}
