package finance.yimi.com.finance.utils;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * Set over a link (e.g. an auto-linked phone number) after its URLSpan, it removes the underline
 * and keeps the link colour.
 */
public class NoUnderlineSpan extends UnderlineSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
