package layout

import H0.Offset
import Y1.AccessibilityNodeInfoCompat
import h1.CollectionInfo
import h1.CollectionItemInfo
import h1.SemanticsNode
import h1.SemanticsProperties
import kotlin.math.abs

/**
 * Sums, per axis, the distances between the centers of neighbouring items and tells whether
 * the vertical total is smaller than the horizontal one.
 *
 * @param items The nodes in child order.
 */
private fun isSpacingSmaller(items: List<SemanticsNode>): Boolean {
    // Fewer than two items report true, so a lone item lays out as one row and one column either
    // way.
    if (items.size < 2) {
        // not enough items to compare
        return true
    }

    // Distance between the centers of each pair of neighbouring items, per axis
    val deltas = items.zipWithNext { a, b ->
        Offset(
            abs(a.boundsInRoot.center.x - b.boundsInRoot.center.x),
            abs(a.boundsInRoot.center.y - b.boundsInRoot.center.y)
        )
    }
    // Size is at least two here, so deltas is never empty and reduce cannot throw.
    val spacing = if (deltas.size == 1) deltas.first() else deltas.reduce { sum, delta -> sum + delta }
    // Centers (0,0), (0,10) and (0,20) sum to (0,20), giving false; equal totals also give false.
    return spacing.y < spacing.x
}

fun hasTextContent(node: SemanticsNode): Boolean =
    node.config.getOrNull(SemanticsProperties.CollectionInfo) != null ||
        node.config.getOrNull(SemanticsProperties.SelectableGroup) != null

/**
 * A negative row or column count marks a lazy collection.
 */
private fun CollectionInfo.isLazyCollection() =
    (rowCount < 0 || columnCount < 0)

/**
 * Populate the collection info for a semantics node.
 */
fun fillCollectionInfo(node: SemanticsNode, info: AccessibilityNodeInfoCompat) {
    // first check if there is a collectionInfo
    val cInfo = node.config.getOrNull(SemanticsProperties.CollectionInfo)
    if (cInfo != null) {
        // Explicit collection info wins, and returning keeps the derived layout from replacing it.
        info.setCollectionInfo(cInfo.toRangeInfo())
        return
    }

    // otherwise build one from the selected-state children of a selectable group
    val children = mutableListOf<SemanticsNode>()
    if (node.config.getOrNull(SemanticsProperties.SelectableGroup) != null) {
        node.children.forEach {
            if (it.config.contains(SemanticsProperties.Selected)) {
                children += it
            }
        }
    }
    if (children.isNotEmpty()) {
        // A vertical stack yields N rows and one column; a horizontal run yields one row and N
        // columns.
        val verticalSpacingIsSmaller = isSpacingSmaller(children)

        info.setCollectionInfo(
            AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(
                if (verticalSpacingIsSmaller) 1 else children.size,
                if (verticalSpacingIsSmaller) children.size else 1,
                false,
                // no selection mode
                0
            )
        )
    }
}

/**
 * Populate the collection item info for a semantics node.
 */
fun fillCollectionItemInfo(node: SemanticsNode, info: AccessibilityNodeInfoCompat) {
    val cInfo = node.config.getOrNull(SemanticsProperties.CollectionItemInfo)
    if (cInfo != null) {
        info.setCollectionItemInfo(cInfo.toCollectionItemInfo(node))
    }

    // derive the item info from the node's place among the selectable group's children
    val parent = node.parent
    // Derivation needs a selectable-group parent that is not lazy, and the node itself must carry
    // Selected.
    if (parent?.config?.getOrNull(SemanticsProperties.SelectableGroup) != null &&
        // skip parents that are lazy collections
        parent.config.getOrNull(SemanticsProperties.CollectionInfo)?.isLazyCollection() !=
        true &&
        node.config.contains(SemanticsProperties.Selected)
    ) {
        val children = mutableListOf<SemanticsNode>()
        var selectedIndex = 0
        parent.children.forEach {
            if (it.config.contains(SemanticsProperties.Selected)) {
                children += it
                // The index counts selectable siblings placed earlier: place orders 0, 2 and 5
                // with this node at 5 give 2.
                if (it.layoutNode.placeOrder < node.layoutNode.placeOrder) {
                    selectedIndex++
                }
            }
        }
        if (children.isNotEmpty()) {
            val verticalSpacingIsSmaller = isSpacingSmaller(children)

            // The result of obtain is nullable here, and nothing is set when it is null.
            AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
                if (verticalSpacingIsSmaller) 0 else selectedIndex,
                1,
                if (verticalSpacingIsSmaller) selectedIndex else 0,
                1,
                false,
                node.config.getOrElse(SemanticsProperties.Selected) { false }
            )?.let { info.setCollectionItemInfo(it) }
        }
    }
}

private fun CollectionInfo.toRangeInfo(): AccessibilityNodeInfoCompat.CollectionInfoCompat =
    AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(
        rowCount,
        columnCount,
        false,
        0
    )

private fun CollectionItemInfo.toCollectionItemInfo(
    node: SemanticsNode
): AccessibilityNodeInfoCompat.CollectionItemInfoCompat =
    AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
        rowIndex,
        rowSpan,
        columnIndex,
        columnSpan,
        false,
        node.config.getOrElse(SemanticsProperties.Selected) { false }
    )
