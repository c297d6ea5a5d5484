/*
 * Captures eleven arguments when built and forwards them, in constructor order, through invoke
 * together with the composer and changed values given at call time.
 */
package R;

import R.K_2;
import R.e1_2;

import fh.l_2;
import fh.p_2;

import o0.n_2;

// Re-invokes K_2.p with the captured arguments.
public final class ContentLambda2 implements p_2 {
    public final String text;
    public final androidx.compose.ui.d_2 modifier;
    public final k1.b1_2 style;
    public final l_2 onClick;
    public final int maxLines;
    public final boolean softWrap;
    public final int overflow;
    public final int minLines;
    public final I0.w0_2 fontFamily;
    public final int color;
    public final int shift;

    public ContentLambda2(String text, androidx.compose.ui.d_2 modifier, k1.b1_2 style, l_2 onClick, int maxLines, boolean softWrap, int overflow, int minLines, I0.w0_2 fontFamily, e1_2 unusedArgument, int color, int shift) {
        this.text = text;
        this.modifier = modifier;
        this.style = style;
        this.onClick = onClick;
        this.maxLines = maxLines;
        this.softWrap = softWrap;
        this.overflow = overflow;
        this.minLines = minLines;
        this.fontFamily = fontFamily;
        this.color = color;
        this.shift = shift;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // Null fills the tenth argument, where the constructor's e1_2 value would go, since that
        // value is not stored; composer and changed are cast to n_2 and Integer, throwing
        // ClassCastException on other types.
        return K_2.p(text, modifier, style, onClick, maxLines, softWrap, overflow, minLines, fontFamily, null, color, shift, (n_2) composer, (Integer) changed);
    }
}
