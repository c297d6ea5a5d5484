/*
 * Finds the nearest enclosing BringIntoViewParent and asks it to bring this node into view. The
 * search walks modifier nodes outward through this layout node and then each ancestor, descending
 * into delegated children along the way. If the opening check fails or no parent is found, nothing
 * happens. The bounds are passed as a lambda, so the parent decides when to evaluate them, and a
 * caller-supplied boundsProvider wins over bounds taken from the coordinator.
 */
package app.bringintoview

import H0.h_2
import H0.m_2
import X0.a_2
import Y0.s_2
import ui.nodes.N_2
import ui.nodes.k_2
import ui.nodes.l_2
import ui.nodes.m0_2
import ui.nodes.n_2
import androidx.compose.ui.Modifier
import q0.c_2
import units.u_2

/**
 * Suspends until the found parent's bringChildIntoView returns; with the default null provider,
 * the bounds come from this node's coordinator.
 */
internal suspend fun k_2.bringIntoView(boundsProvider: (() -> h_2?)? = null) {
    if (!o().c2()) return
    val mask = m0_2.a(524288)
    if (!o().c2()) {
        a_2.c("visitAncestors called on an unattached node")
    }

    // Walks up the modifier nodes of this layout node and its ancestors,
    // descending into delegates, until a BringIntoViewParent is found.
    var nearestParent: BringIntoViewParent? = null
    var next: Modifier.Node? = o().Z1()
    var node: N_2? = l_2.p(this)
    // The label lets the innermost match leave every loop at once.
    search@ while (node != null) {
        // When the bits read for this node share none with mask, its whole chain is skipped.
        if (node.s0().k().S1() and mask != 0) {
            while (next != null) {
                if (next.X1() and mask != 0) {
                    var current: Modifier.Node? = next
                    // Allocated only once some delegating node has two or more matching children.
                    var stack: c_2<Modifier.Node>? = null
                    while (current != null) {
                        if (current is BringIntoViewParent) {
                            nearestParent = current
                            break@search
                        } else if (current.X1() and mask != 0 && current is n_2) {
                            var effectiveChildCount = 0
                            var child: Modifier.Node? = current.z2()
                            while (child != null) {
                                if (child.X1() and mask != 0) {
                                    // If children A, B and C all match, A becomes current, then at
                                    // B both A and B are pushed and current is cleared, and C is
                                    // pushed; the stack holds A, B, C.
                                    if (++effectiveChildCount == 1) {
                                        current = child
                                    } else {
                                        if (stack == null) {
                                            stack = c_2(arrayOfNulls<Modifier.Node>(16), 0)
                                        }
                                        // Current is already null after an earlier second match
                                        // pushed it, so it is not pushed twice.
                                        if (current != null) {
                                            stack.f(current)
                                            current = null
                                        }
                                        stack.f(child)
                                    }
                                }
                                child = child.T1()
                            }
                            // Exactly one match means the walk goes straight on with that child
                            // instead of using the stack.
                            if (effectiveChildCount == 1) continue
                        }
                        current = l_2.b(stack)
                    }
                }
                next = next.Z1()
            }
        }
        node = node.z0()
        // Restarts the chain scan at the ancestor's own nodes.
        next = node?.s0()?.o()
    }

    val parent = nearestParent ?: return
    val coordinator = l_2.n(this)
    // The coordinator-derived rectangle is used only when s_2::e holds for it; otherwise the
    // bounds are null.
    val childBounds = {
        boundsProvider?.invoke()
            ?: coordinator.takeIf(s_2::e)?.let { m_2.c(u_2.e(it.c())) }
    }

    parent.bringChildIntoView(coordinator, childBounds)
}
