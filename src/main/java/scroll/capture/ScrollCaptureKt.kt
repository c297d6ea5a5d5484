/*
 * Finds the nested vertically scrollable nodes that scroll capture can target. collectCandidates
 * walks a node's unmerged children with an explicit stack and skips nodes that fail the z_2.c or
 * A_2.a_5.f() test. Each node that passes the visible-bounds check and can scroll vertically is
 * reported and then searched again with its depth raised by one. Other nodes just push their
 * children onto the stack.
 */
package scroll.capture

import Y0.t_2
import h1.A_2
import h1.n_2
import h1.v_2
import h1.z_2

/**
 * True only when the node has a scroll-by action, a value is found for A_2.a_5.O(), and the number
 * from invoking that value's a() is above zero, so a node with zero range is not scrollable.
 */
private fun v_2.canScrollVertically(): Boolean {
    val action = this.scrollCaptureScrollByAction()
    val range =
        h1.p_2.a(
            this.y(),
            A_2.a_5.O()
        )

    return (
        action != null &&
            range != null &&
            range.a().invoke().toFloat() > 0f
        )
}

private fun v_2.unmergedChildren(): List<v_2> {
    return this.n(false, false, false)
}

fun v_2.scrollCaptureScrollByAction(): (suspend (H0.f_2) -> H0.f_2)? =
    h1.p_2.a(
        this.y(),
        n_2.a.v()
    )

/**
 * Walks the semantics tree below [node] and reports every visible, vertically scrollable node
 * to [onCandidate] together with its depth.
 */
internal fun collectCandidates(
    node: v_2,
    currentDepth: Int,
    onCandidate: (ScrollCaptureCandidate) -> Unit
) {
    // Used as a stack: children are appended at the end and the last element is removed on each
    // pass, so only scrollable nodes cause a recursive call.
    val s = q0.c_2<v_2>(arrayOfNulls(16), 0)

    s.h(s.t(), node.unmergedChildren())

    while (s.t() != 0) {
        val current = s.A(s.t() - 1)
        if (z_2.c(current) || current.y().i(A_2.a_5.f())) {
            continue
        }

        val coordinates =
            current.f()?.D() ?: X0.a_2.d("Expected semantics node to have a coordinator.")

        val visibleBounds = y1.s_2.b(t_2.c(coordinates))

        // A node failing this check is dropped without pushing its children, so its whole subtree
        // is skipped.
        if (!visibleBounds.q()) {
            if (current.canScrollVertically()) {
                // Report this scrollable node, then search its children for nested scrollables.
                val depth = currentDepth + 1
                // The root call starts at depth 0, so a top-level scrollable is reported at depth
                // 1 and one nested inside it at 2, which lets the registrar prefer the innermost.
                onCandidate(ScrollCaptureCandidate(current, depth, visibleBounds, coordinates))

                collectCandidates(current, depth, onCandidate)
            } else {
                // Add children
                s.h(s.t(), current.unmergedChildren())
            }
        }
    }
}
