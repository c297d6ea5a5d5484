/*
 * Holds seventeen call arguments captured at construction and replays them through its invoke
 * override, adding only the composer and changed values supplied at call time. Every field is
 * final, so each invoke passes the same captured values.
 */
package R;

import R.K_2;
import R.e1_2;

import fh.l_2;
import fh.p_2;

import java.util.Map;

import k1.e_2;

import o0.n_2;

// Re-invokes K_2.o with the captured arguments.
public final class ContentLambda1 implements p_2 {
    public final androidx.compose.ui.d_2 modifier;
    public final e_2 text;
    public final l_2 onClick;
    public final boolean enabled;
    public final Map colors;
    public final k1.b1_2 shape;
    public final int elevation;
    public final boolean selected;
    public final int minWidth;
    public final int minHeight;
    public final o1.l_2.b_2 alignment;
    public final c0.k_2 interactionSource;
    public final I0.w0_2 textStyle;
    public final l_2 content;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;

    /**
     * The e1_2 parameter is accepted but not stored; invoke supplies null in its place, so
     * whatever is passed here never reaches the call.
     */
    public ContentLambda1(androidx.compose.ui.d_2 modifier, e_2 text, l_2 onClick, boolean enabled, Map colors, k1.b1_2 shape, int elevation, boolean selected, int minWidth, int minHeight, o1.l_2.b_2 alignment, c0.k_2 interactionSource, I0.w0_2 textStyle, l_2 content, e1_2 unusedArgument, int paddingLeft, int paddingTop, int paddingRight) {
        this.modifier = modifier;
        this.text = text;
        this.onClick = onClick;
        this.enabled = enabled;
        this.colors = colors;
        this.shape = shape;
        this.elevation = elevation;
        this.selected = selected;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.alignment = alignment;
        this.interactionSource = interactionSource;
        this.textStyle = textStyle;
        this.content = content;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // Arguments keep constructor order with null in the fifteenth slot; composer is cast to
        // n_2 and changed to Integer, so a value of another type throws ClassCastException here.
        return K_2.o(modifier, text, onClick, enabled, colors, shape, elevation, selected, minWidth, minHeight, alignment, interactionSource, textStyle, content, null, paddingLeft, paddingTop, paddingRight, (n_2) composer, (Integer) changed);
    }
}
