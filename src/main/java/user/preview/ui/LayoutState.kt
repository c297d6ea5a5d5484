package user.preview.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import app.profile.PreviewTab
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * State holder for the collapsible header layout of the user screen.
 *
 * Manages header height, offset, tab state, and nested scroll behavior.
 */
class LayoutState {
    // Mutable state
    private val heightState = mutableStateOf(0)
    private val headerHeightState = mutableStateOf(0f)
    private val offsetState = mutableStateOf(0f)

    // Derived state
    private val offsetPositionState = derivedStateOf { IntOffset(0, offset.toInt()) }
    private val minOffsetState = derivedStateOf { -headerHeight }
    /**
     * Content sits below the header and moves up with it. Height 100, header 200 and offset -50
     * place it at y 250.
     */
    private val contentPositionState = derivedStateOf { IntOffset(0, (height + offset + headerHeight).toInt()) }
    private val roundedHeightState = derivedStateOf { height }
    private val offsetFractionState = derivedStateOf {
        // The guard returns 1f when headerHeight is 0, where 0 / 0 would give NaN. Otherwise, with
        // header 200 and offset -50, the fraction is 0.25.
        if (offset == minOffset) 1f else offset / minOffset
    }
    private val isAtMaxOffsetState = derivedStateOf { offset == minOffset }

    // Tab state
    private val tabState = mutableStateOf(PreviewTab.Info)
    private val settledTabState = derivedStateOf { tab }

    // Height
    val height: Int get() = heightState.value

    // Header height
    private val headerHeight: Float get() = headerHeightState.value

    // Current offset
    private val offset: Float get() = offsetState.value

    // Offset position for layout
    val offsetPosition: IntOffset get() = offsetPositionState.value

    // Minimum offset (negative of header height)
    val minOffset: Float get() = minOffsetState.value

    // Content position
    val contentPosition: IntOffset get() = contentPositionState.value

    val roundedHeight: Int get() = roundedHeightState.value

    // Offset as fraction (0 = expanded, 1 = collapsed)
    val offsetFraction: Float get() = offsetFractionState.value

    val isAtMaxOffset: Boolean get() = isAtMaxOffsetState.value

    private val tab: PreviewTab get() = tabState.value

    val settledTab: PreviewTab get() = settledTabState.value

    companion object {
        private val flingDecaySpec: DecayAnimationSpec<Float> = exponentialDecay()
        private val settleSpec: AnimationSpec<Float> = tween(durationMillis = 250)
    }

    fun scrollBy(delta: Float): Float {
        val current = offset
        // Offset always stays within [minOffset, 0], and only the applied change is returned. With
        // offset -180, minOffset -200 and delta -50, the result is -200 and -20 is consumed.
        val newOffset = (delta + current).coerceIn(minimumValue = minOffset, maximumValue = 0f)
        val consumed = newOffset - current

        // Only update if there's actual change
        if (consumed == 0f) return 0f

        setOffset(newOffset)
        return consumed
    }

    suspend fun selectTab(tab: PreviewTab) {
        setTab(tab)
        if (tab.shouldSettle) settle(0f)
    }

    /**
     * Set height
     */
    fun setHeight(newHeight: Int) {
        heightState.value = newHeight
    }

    /**
     * Set header height
     */
    private fun setHeaderHeight(newHeight: Float) {
        headerHeightState.value = newHeight
    }

    /**
     * Set current offset
     */
    private fun setOffset(newOffset: Float) {
        offsetState.value = newOffset
    }

    /**
     * Set selected tab
     */
    private fun setTab(newTab: PreviewTab) {
        tabState.value = newTab
    }


    /**
     * Settle animation after fling or drag ends
     */
    suspend fun settle(velocity: Float): Velocity {
        // Don't settle if close enough to target
        if (offsetFraction < 0.01f || offsetFraction == 1f) {
            return Velocity.Zero
        }

        val velocityRef = Ref.FloatRef().also { it.element = velocity }

        // Fling phase - if velocity is significant enough
        if (abs(velocity) > 1f) {
            val previousValue = Ref.FloatRef()

            // The decay starts at 0, so value is the distance travelled. Each frame applies only
            // its difference from the previous frame.
            AnimationState(
                initialValue = 0f,
                initialVelocity = velocity
            ).animateDecay(flingDecaySpec) {
                // Calculate how much the animation would change offset
                val delta = value - previousValue.element
                val current = offset
                val newOffset = (current + delta).coerceIn(minOffset, 0f)
                setOffset(newOffset)
                previousValue.element = value
                velocityRef.element = this.velocity

                // Cancel if we've hit boundaries
                if (abs(delta - (newOffset - current)) > 0.5f)
                    // Reached when clamping absorbed over half a pixel of this frame's delta,
                    // meaning the header hit 0 or minOffset.
                    cancelAnimation()
            }
        }

        // Settle phase - animate to target
        if (offset < 0f && offset > minOffset) {
            // Determine target based on current position
            val targetOffset = if (offsetFraction < 0.5f) {
                // The nearest end wins. With header 200, offset -90 gives 0.45 and expands to 0,
                // while offset -110 gives 0.55 and collapses to -200.
                0f // Expand
            } else {
                minOffset // Collapse
            }

            AnimationState(initialValue = offset).animateTo(
                targetValue = targetOffset,
                animationSpec = settleSpec
            ) {
                setOffset(value)
            }
        }

        // This is the velocity left when the decay ended or was cancelled, or the input velocity
        // when no fling ran.
        return Velocity(0f, velocityRef.element)
    }

    /**
     * Nested scroll connection for scroll behavior integration
     */
    val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Scroll up (negative available.y)
            if (available.y >= 0f) return Offset.Zero

            // Upward scroll collapses the header before the child scrolls, and the child gets
            // whatever scrollBy did not consume.
            val consumed = scrollBy(available.y)
            return Offset(0f, consumed)
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource
        ): Offset {
            // Scroll down (positive available.y)
            if (available.y <= 0f) return Offset.Zero

            // Downward scroll left over by the child expands the header again.
            val deltaConsumed = scrollBy(available.y)
            return Offset(0f, deltaConsumed)
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            // Settle only for tabs that allow it
            if (!tab.shouldSettle) return Velocity.Zero

            settle(available.y)
            return Velocity(available.x, 0f)
        }
    }

    fun updateHeight(newHeight: Int) {
        setHeaderHeight(newHeight.toFloat())
        // Resetting to fully expanded keeps offset inside [-headerHeight, 0] for the new height.
        setOffset(0f)
    }
}
