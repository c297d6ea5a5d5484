/*
 * Wraps a SnapshotStateObserver, created with the given executor, and ties observed reads to
 * LayoutNode callbacks. Each observe method for measure, layout, lookahead or reset chooses one
 * private callback and hands node, callback and block to observe. Observe passes them on to the
 * observer. For the first three methods, the choice depends on affectsLookahead and on whether
 * node.j0() is non-null. Every callback calls a further node method only when the node's V0()
 * returns true.
 */
package ui.nodes

import androidx.compose.runtime.snapshots.SnapshotStateObserver

internal class OwnerSnapshotObserver(onChangedExecutor: (() -> Unit) -> Unit) {

    private val observer = SnapshotStateObserver(onChangedExecutor)

    fun notifyChanged(target: Any) {
        observer.g(target)
    }

    fun clearInvalidated() {
        // Every scope is cast to OwnerScope, so a scope of another type throws here. The predicate
        // is true for scopes whose V0() returns false.
        observer.h { scope -> !(scope as OwnerScope).V0() }
    }

    fun observeMeasure(
        node: LayoutNode,
        affectsLookahead: Boolean = true,
        block: () -> Unit
    ) {
        // For example, with the default affectsLookahead and node.j0() non-null,
        // forceRelayoutAction is used. Passing false always selects measureAction.
        return if (affectsLookahead && node.j0() != null) {
            observe(node, forceRelayoutAction, block)
        } else {
            observe(node, measureAction, block)
        }
    }

    fun observeLayout(
        node: LayoutNode,
        affectsLookahead: Boolean = true,
        block: () -> Unit
    ) {
        return if (affectsLookahead && node.j0() != null) {
            observe(node, forceMeasureAction, block)
        } else {
            observe(node, layoutAction, block)
        }
    }

    fun observeLookahead(
        node: LayoutNode,
        affectsLookahead: Boolean = true,
        block: () -> Unit
    ) {
        return if (affectsLookahead && node.j0() != null) {
            observe(node, lookaheadMeasureAction, block)
        } else {
            observe(node, lookaheadLayoutAction, block)
        }
    }

    /**
     * Generic over OwnerScope so the callback receives the target with its own type.
     */
    fun <T : OwnerScope> observe(target: T, onChanged: (T) -> Unit, block: () -> Unit) {
        observer.k(target, onChanged, block)
    }

    fun observeReset(node: LayoutNode, block: () -> Unit) {
        observe(node, resetAction, block)
    }

    fun clear() {
        observer.q()
    }

    fun clearAndDispose() {
        observer.r()
        observer.f()
    }

    // Each callback is a distinct instance: the observer keys its reads by callback identity.
    private val lookaheadMeasureAction: (LayoutNode) -> Unit = {
        if (it.V0()) { it.E1() }
    }
    private val lookaheadLayoutAction: (LayoutNode) -> Unit = {
        if (it.V0()) { it.I1() }
    }
    private val resetAction: (LayoutNode) -> Unit = {
        if (it.V0()) { it.T0() }
    }
    /**
     * Same body as forceMeasureAction. Likewise layoutAction and measureAction share a body but
     * stay separate fields.
     */
    private val forceRelayoutAction: (LayoutNode) -> Unit = {
        if (it.V0()) { it.C1() }
    }
    private val forceMeasureAction: (LayoutNode) -> Unit = {
        if (it.V0()) { it.C1() }
    }
    private val layoutAction: (LayoutNode) -> Unit = {
        if (it.V0()) { it.G1() }
    }
    private val measureAction: (LayoutNode) -> Unit = {
        if (it.V0()) { it.G1() }
    }
}
