/*
 * Stores thirteen arguments from its constructor and replays them through invoke, so the call can
 * run again later with only the composer and changed values supplied anew.
 */
package R;

import R.K_2;
import R.e1_2;

import fh.l_2;
import fh.p_2;

import java.util.Map;

import k1.e_2;

import o0.n_2;

// Re-invokes K_2.b with the captured arguments.
public final class ContentLambda3 implements p_2 {
    public final e_2 colorsSpec;
    public final androidx.compose.ui.d_2 modifier;
    public final k1.b1_2 style;
    public final l_2 onClick;
    public final int width;
    public final boolean enabled;
    public final int height;
    public final int weight;
    public final Map tints;
    public final I0.w0_2 labelStyle;
    public final int shift;
    public final int changedFlags;
    public final int defaultFlags;

    /**
     * The e1_2 parameter is dropped; the three trailing ints are kept and passed last, just before
     * the composer.
     */
    public ContentLambda3(e_2 colorsSpec, androidx.compose.ui.d_2 modifier, k1.b1_2 style, l_2 onClick, int width, boolean enabled, int height, int weight, Map tints, I0.w0_2 labelStyle, e1_2 unusedArgument, int shift, int changedFlags, int defaultFlags) {
        this.colorsSpec = colorsSpec;
        this.modifier = modifier;
        this.style = style;
        this.onClick = onClick;
        this.width = width;
        this.enabled = enabled;
        this.height = height;
        this.weight = weight;
        this.tints = tints;
        this.labelStyle = labelStyle;
        this.shift = shift;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // Null sits in the eleventh slot in place of the dropped e1_2 value; the casts to n_2 and
        // Integer throw ClassCastException if the caller passes other types.
        return K_2.b(colorsSpec, modifier, style, onClick, width, enabled, height, weight, tints, labelStyle, null, shift, changedFlags, defaultFlags, (n_2) composer, (Integer) changed);
    }
}
