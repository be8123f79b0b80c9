/*
 * Shows a drawable through three matrices: baseMatrix fits and centres the whole image in the
 * padded view, suppMatrix holds the user's zoom and pan on top of that, and apply() multiplies
 * them into displayMatrix for drawing. Pinches go through the scale detector into zoomTo, while
 * drags and double taps go through the gesture detector, and all of them end in center(), which
 * shifts suppMatrix so the mapped image stays in place. A new drawable, or a layout that changes
 * the size, calls resetZoom and drops the user's zoom. canScroll reads the same mapped rect, so a
 * parent pager can decide which of them owns a horizontal drag.
 */
package finance.yimi.com.finance.view.imgzoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view and lets the user zoom it (pinch, double tap) and pan it while
 * zoomed. canScroll(dx) tells a pager whether a horizontal drag should move the image instead of the page.
 */
public class ImageViewTouch extends ImageView {

    /**
     * Zoom is clamped to between 1 and 4, measured in suppMatrix's own scale, so 1 means the whole
     * image fits.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * This is the target of a double tap from the fitted state; a second double tap while zoomed
     * goes back to 1.
     */
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix baseMatrix = new Matrix();
    /**
     * Holds only the user's changes, and getScale reads its X scale as the current zoom, so it
     * must stay uniform: every scale applies the same delta to both axes.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    /**
     * Scratch buffer for Matrix.getValues, reused on each getScale call.
     */
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ImageViewTouch(Context context) {
        super(context);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MATRIX scale type is required for setImageMatrix in apply() to take effect; with any
        // other type ImageView computes its own matrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Once a pinch starts, the parent is told not to take the rest of the gesture, so
                // a two-finger move is not turned into a page swipe.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous event, so it is multiplied
                // onto the current zoom: at zoom 2, a factor of 1.1 asks for 2.2, and zoomTo then
                // clamps the result.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what makes GestureDetector deliver the later scroll
                // and double-tap events.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning applies only when zoomed; at zoom 1 the image already fits, and
                // returning false leaves the drag unconsumed.
                if (getScale() > 1f) {
                    // distanceX/Y are the old position minus the new one, so they are negated to
                    // move the image with the finger.
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    center();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the fitted view and 2x, scaling about the tap point.
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real change of bounds refits the image; a layout pass with the same bounds keeps
        // the user's zoom.
        if (changed) {
            resetZoom();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, but the gesture detector is skipped mid-pinch, so
        // finger movement during a pinch is not also applied as a pan.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Consuming every event keeps the stream coming to this view even when no gesture matched.
        return true;
    }

    /**
     * @param dx the finger's horizontal move, positive to the right
     * @return true while the zoomed image has more to show on the side the drag would reveal
     */
    public boolean canScroll(int dx) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return false;
        }
        if (dx > 0) {
            // A drag to the right reveals the left side, which is hidden only while the image's
            // left edge lies left of the view; rounding ignores sub-pixel float error left by
            // center().
            return Math.round(rect.left) < 0;
        }
        // A drag to the left needs the right edge to lie past the padded view width; a dx of 0
        // gives false.
        return dx < 0 && Math.round(rect.right) > viewWidth();
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // A request of 5 becomes 4 and 0.5 becomes 1; the change is then applied as a ratio to the
        // current zoom, so earlier panning is kept.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale));
        float delta = target / getScale();
        // Scaling about the focus point keeps the content under the fingers still; center() then
        // closes any gap this opens at an edge.
        suppMatrix.postScale(delta, delta, focusX, focusY);
        center();
    }

    /**
     * Back to the whole image fitted and centred (ImageView's constructor may get here before the fields are set).
     */
    private void resetZoom() {
        // Field initialisers run after the super constructor, so a call coming from ImageView's
        // constructor sees suppMatrix still null.
        if (suppMatrix == null) {
            return;
        }
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        int vw = viewWidth();
        int vh = viewHeight();
        // Without a drawable, a laid-out size, or a positive intrinsic size, base stays the
        // identity.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // The image is fitted inside the view, so the smaller ratio wins: a 600x400 image in a
            // 300x300 view gives min(0.5, 0.75) = 0.5, drawn 300x200 and moved down by 50.
            float scale = Math.min(vw / dw, vh / dh);
            baseMatrix.setScale(scale, scale);
            baseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        }
        apply();
    }

    /**
     * Keeps the image on screen: centred on an axis where it is smaller than the view, else with no gap at an edge.
     */
    private void center() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            // Both axes get their correction in one translation, computed from the rect as it is
            // currently displayed.
            suppMatrix.postTranslate(offset(rect.left, rect.right, viewWidth()), offset(rect.top, rect.bottom, viewHeight()));
        }
        apply();
    }

    private static float offset(float start, float end, int size) {
        // When the image fits on this axis, it is centred: start 10, end 210 and size 300 give
        // (300-200)/2-10 = 40.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        // When the image is larger than the view but leaves a gap at the start, the start edge is
        // pulled to 0.
        if (start > 0) {
            return -start;
        }
        // A gap at the end pushes the end edge to size; otherwise the image covers the axis and
        // stays put.
        return end < size ? size - end : 0f;
    }

    private void apply() {
        displayMatrix.set(baseMatrix);
        // postConcat applies the user's zoom after the fit, so suppMatrix works in view
        // coordinates, which is where focus points and drag distances are measured.
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        // Maps the drawable's bounds through the matrix last applied, so callers see where the
        // image sits now, relative to the padded content area.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        displayMatrix.mapRect(rect);
        return rect;
    }

    private int viewWidth() {
        // Widths exclude padding, so fitting and bounds checks use the content area only.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int viewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
