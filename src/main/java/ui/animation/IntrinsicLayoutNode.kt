/*
 * Base modifier node whose four intrinsic size queries forward to the wrapped measurable with the
 * same height or width. Subclasses still have to supply measure.
 */
package ui.animation

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.node.LayoutModifierNode

/**
 * Layout node that passes intrinsic measurements through to the measured content unchanged.
 */
abstract class IntrinsicLayoutNode : Modifier.Node(), LayoutModifierNode {

    /**
     * These overrides make intrinsic queries go straight to the content rather than through this
     * node's own measure logic.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurable: IntrinsicMeasurable, height: Int) =
        measurable.minIntrinsicWidth(height)

    override fun IntrinsicMeasureScope.minIntrinsicHeight(measurable: IntrinsicMeasurable, width: Int) =
        measurable.minIntrinsicHeight(width)

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurable: IntrinsicMeasurable, height: Int) =
        measurable.maxIntrinsicWidth(height)

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurable: IntrinsicMeasurable, width: Int) =
        measurable.maxIntrinsicHeight(width)
}
