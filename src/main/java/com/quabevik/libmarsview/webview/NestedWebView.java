/*
 * A WebView that acts as a nested scrolling child, so a scrolling parent can take part of each
 * vertical drag before and after the page scrolls. Each touch event is copied and shifted by
 * nestedOffsetY, the distance the view has moved in its window during the current gesture.
 * ACTION_DOWN starts a vertical nested scroll. ACTION_MOVE offers the drag to the parent first,
 * hands the rest to the WebView, and reports leftovers only when the page is near its top.
 * ACTION_UP and ACTION_CANCEL stop the nested scroll. Every NestedScrollingChild method delegates
 * to one NestedScrollingChildHelper, created in the constructor.
 */
package com.quabevik.libmarsview.webview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.tencent.smtt.sdk.WebView;

/**
 * webview 扩展嵌套配置
 */
public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Y of the previous event, corrected by how far the view moved in its window, so deltaY
     * measures finger travel and not view movement.
     */
    private int lastMotionY;
    /**
     * Total window shift in the current gesture; it is reset on ACTION_DOWN and added to each
     * copied event.
     */
    private int nestedOffsetY;
    // NestedScrollingChild
    private NestedScrollingChildHelper childHelper;
    /**
     * Reused output arrays, so no allocation happens per move; index 1 is the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        // With no explicit style, the platform webViewStyle attribute is used.
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // setNestedScrollingEnabled delegates to the helper, so the helper must exist before that
        // call.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Offsets are applied to a copy, so the caller's event is left unchanged.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // y is read before the offset is applied, so it stays in this view's own coordinates.
        int y = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);
        boolean returnValue = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                returnValue = (super.onTouchEvent(event));
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A positive value means the finger moved up; for example, with last 300 and y
                // 280, deltaY is 20.
                int deltaY = lastMotionY - y;
                // By argument order, scrollConsumed receives the pixels the parent consumed and
                // scrollOffset how far this view moved in its window; the parent's share is then
                // removed from deltaY.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Example: if the parent consumed 15 of 20 and scrollOffset[1] is -15, then
                    // deltaY becomes 5 and lastMotionY becomes 280 + 15 = 295.
                    deltaY -= scrollConsumed[1];
                    lastMotionY = y - scrollOffset[1];
                    event.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                } else {
                    lastMotionY = y;
                }
                // The WebView gets the move only when some distance is left after the parent's
                // share.
                if (deltaY != 0) {
                    returnValue = (super.onTouchEvent(event));
                }

                // Leftover distance goes to the parent only while the page is scrolled 5 px or
                // less from its top. The current scrollOffset[1] is passed as the consumed amount.
                if (getScrollY() <= 5) {
                    if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                        event.offsetLocation(0, scrollOffset[1]);
                        nestedOffsetY += scrollOffset[1];
                        lastMotionY -= scrollOffset[1];
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The WebView handles the release first, which can start a fling; then the nested
                // scroll ends.
                returnValue = (super.onTouchEvent(event));
                stopNestedScroll();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                // A second finger, as in a pinch zoom, goes to the WebView too.
                returnValue = (super.onTouchEvent(event));
                break;
            }
        }
        // Other actions are not forwarded to the WebView and report false.
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Returns whether a cooperating parent accepted the scroll on the given axes.
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
