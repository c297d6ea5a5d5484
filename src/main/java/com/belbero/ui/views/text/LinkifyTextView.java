/*
 * Turns link presses in the text into highlight feedback and click callbacks. The constructor
 * reads a highlight color and installs a LinkMovement, which maps each touch to the clickable span
 * under it and tints the pressed span with one shared background span. On release over the same
 * span it builds a LinkTarget and offers the target string to an optional listener, falling back
 * to the span's own onClick. Touches the movement method declines go to the parent view.
 */
package com.belbero.ui.views.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textview.MaterialTextView;
import com.belbero.ui.views.LinkifyAttrs;

public class LinkifyTextView extends MaterialTextView {
    public LinkifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLinkAttributes(attrs, 0);
    }

    /**
     * When the highlight color attribute is absent, the default comes from withAlpha applied to
     * the default link text color and 82. The TypedArray is recycled right after, so it must not
     * be read later.
     */
    private void applyLinkAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = getContext().obtainStyledAttributes(
                attrs, LinkifyAttrs.linkifyTextView, defStyleAttr, 0);
        setMovementMethod(new LinkMovement(ta.getColor(LinkifyAttrs.linkifyTextViewHighlightColor,
                graphics.AttachInfo.withAlpha(getLinkTextColors().getDefaultColor(),
                        82))));
        ta.recycle();
    }

    // Touches that don't hit a link are passed on to the parent view.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The text must be a Spannable, or the cast throws ClassCastException. The parent is tried
        // only when the movement method returns false.
        return getMovementMethod().onTouchEvent(this, (Spannable) getText(), event)
                || (getParent() instanceof View && ((View) getParent()).onTouchEvent(event));
    }

    /**
     * Works only while the movement method is still the LinkMovement installed by the constructor.
     * A null listener sends later clicks straight to the span's onClick.
     */
    public void setOnLinkClickListener(OnLinkClickListener listener) {
        ((LinkMovement) getMovementMethod()).setListener(listener);
    }

    public interface OnLinkClickListener {
        /**
         * Return true to consume the click; false lets the span's own onClick run.
         */
        boolean onLinkClick(TextView view, String targetUrl);
    }

    class LinkMovement extends LinkMovementMethod {
        private final RectF hitRect = new RectF();
        private final int highlightColor;
        /**
         * One span object is reused, so removeHighlight detaches exactly what highlightSpan
         * attached. It stays null until initialize runs.
         */
        BackgroundColorSpan highlightSpan;
        private OnLinkClickListener listener;
        private ClickableSpan pressedSpan;
        private int lastViewHash;
        private boolean highlighted;

        LinkMovement(int highlightColor) {
            this.highlightColor = highlightColor;
        }

        private void clearPressedState(TextView view) {
            pressedSpan = null;
            removeHighlight(view);
        }

        void dispatchClick(TextView view, ClickableSpan clickableSpan) {
            LinkTarget linkTarget = LinkTarget.create(view, clickableSpan);
            if (listener == null || !listener.onLinkClick(view, linkTarget.getTarget())) {
                linkTarget.getSpan().onClick(view);
            }
        }

        ClickableSpan findClickableSpan(TextView view, Spannable spannable, MotionEvent event) {
            // Converts touch coordinates into layout coordinates: for x 120, a total left padding
            // of 16 and scrollX 0, the layout x is 104.
            int x = (int) event.getX() - view.getTotalPaddingLeft();
            int y = (int) event.getY() - view.getTotalPaddingTop();
            int scrollX = x + view.getScrollX();
            int scrollY = y + view.getScrollY();
            Layout layout = view.getLayout();
            int line = layout.getLineForVertical(scrollY);
            int off = layout.getOffsetForHorizontal(line, scrollX);
            hitRect.left = layout.getLineLeft(line);
            hitRect.top = layout.getLineTop(line);
            hitRect.right = hitRect.left + layout.getLineWidth(line);
            hitRect.bottom = layout.getLineBottom(line);
            // The offset is the nearest character even for a touch in blank space beside a short
            // line, so the line's own bounds are checked to keep such touches off a link at the
            // line's end.
            if (hitRect.contains((float) scrollX, (float) scrollY)) {
                for (Object span : spannable.getSpans(off, off, ClickableSpan.class)) {
                    if (span instanceof ClickableSpan) {
                        return (ClickableSpan) span;
                    }
                }
            }
            return null;
        }

        void highlightSpan(ClickableSpan clickableSpan, Spannable spannable) {
            // While a highlight is shown, no other span is highlighted, so dragging straight from
            // one link onto another keeps the first one tinted.
            if (highlighted) return;
            highlighted = true;
            int start = spannable.getSpanStart(clickableSpan);
            int end = spannable.getSpanEnd(clickableSpan);
            spannable.setSpan(highlightSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        void removeHighlight(TextView view) {
            if (!highlighted) return;
            highlighted = false;
            ((Spannable) view.getText()).removeSpan(highlightSpan);
        }

        void setListener(OnLinkClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void initialize(TextView widget, Spannable text) {
            if (highlightSpan == null) highlightSpan = new BackgroundColorSpan(highlightColor);
            super.initialize(widget, text);
        }

        @Override
        public boolean onTouchEvent(
                TextView view, Spannable spannable, MotionEvent event) {
            // Auto-linking is turned off once for each new view.
            if (lastViewHash != view.hashCode()) {
                lastViewHash = view.hashCode();
                view.setAutoLinkMask(0);
            }
            // The span is looked up for every action so that MOVE and UP can compare the current
            // position with pressedSpan.
            ClickableSpan clickableSpan = findClickableSpan(view, spannable, event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressedSpan = clickableSpan;
            }
            // True only if ACTION_DOWN landed on a link. Returning false lets LinkifyTextView pass
            // a gesture that started elsewhere to the parent.
            boolean isCapturingTouch = pressedSpan != null;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (clickableSpan != null) {
                        highlightSpan(clickableSpan, spannable);
                    }
                    return isCapturingTouch;
                // Any link under the finger is highlighted, even in a gesture whose press began
                // off a link.
                case MotionEvent.ACTION_MOVE:
                    if (clickableSpan != null) {
                        highlightSpan(clickableSpan, spannable);
                    } else {
                        removeHighlight(view);
                    }
                    return isCapturingTouch;
                case MotionEvent.ACTION_CANCEL:
                    clearPressedState(view);
                    break;
                case MotionEvent.ACTION_UP:
                    // A click fires only if release lands on the pressed span: press link A, drag
                    // to link B, release, and no click is sent.
                    if (isCapturingTouch && clickableSpan == pressedSpan) {
                        dispatchClick(view, clickableSpan);
                    }
                    clearPressedState(view);
                    return isCapturingTouch;
            }
            // Reached for ACTION_CANCEL and any other action; all are reported as not handled.
            return false;
        }
    }

    static class LinkTarget {
        private final ClickableSpan span;
        private final String target;

        private LinkTarget(ClickableSpan clickableSpan, String targetUrl) {
            span = clickableSpan;
            target = targetUrl;
        }

        /**
         * URLSpan yields its URL. Any other ClickableSpan yields the text it covers, which needs
         * the span attached to the view's text.
         */
        static LinkTarget create(TextView view, ClickableSpan clickableSpan) {
            Spanned spannedText = (Spanned) view.getText();
            String targetUrl = clickableSpan instanceof URLSpan
                    ? ((URLSpan) clickableSpan).getURL()
                    : spannedText.subSequence(
                            spannedText.getSpanStart(clickableSpan),
                            spannedText.getSpanEnd(clickableSpan)
                    ).toString();
            return new LinkTarget(clickableSpan, targetUrl);
        }

        ClickableSpan getSpan() {
            return span;
        }

        String getTarget() {
            return target;
        }
    }
}
