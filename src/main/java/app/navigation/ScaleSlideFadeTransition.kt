/*
 * Animates a 300 ms screen change. The outgoing view shrinks, fades out and slides by a third of
 * the container width, while the incoming view grows back to full size and slides into place. Push
 * moves content leftward and pop moves it rightward, with all animators running together under one
 * decelerating interpolator.
 */
package app.navigation

import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

class ScaleSlideFadeTransition : AnimatorChangeHandler(300L) {

    override fun getAnimator(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        toAddedToContainer: Boolean,
    ): Animator {
        val animatorSet = AnimatorSet().apply {
            // A factor of 1 + 1.5 = 2.5 makes the motion slow down more sharply than the default
            // of 1.
            interpolator = DecelerateInterpolator(1f + RESPONSE_MULTIPLIER)
        }

        // Example: a 1080 px wide container gives 360 px, so the outgoing view ends at -360 on
        // push and +360 on pop.
        val fadeDistance = container.width / 3f
        val animators = mutableListOf<Animator>()

        if (from != null) {
            val fadeDirection = if (isPush) -1f else 1f
            animators.addAll(
                listOf(
                    ObjectAnimator.ofFloat(from, View.SCALE_X, 1f, SCALE_OUT),
                    ObjectAnimator.ofFloat(from, View.SCALE_Y, 1f, SCALE_OUT),
                    ObjectAnimator.ofFloat(from, View.ALPHA, 1f, FADE_OUT),
                    ObjectAnimator.ofFloat(from, View.TRANSLATION_X, 0f, fadeDirection * fadeDistance),
                )
            )
        }

        if (to != null) {
            // A pushed view enters from the full container width, a popped one from a third of it.
            val slideStart = if (isPush) container.width.toFloat() else -fadeDistance
            // The incoming view has no alpha animator, so it appears at whatever alpha it already
            // has.
            animators.addAll(
                listOf(
                    ObjectAnimator.ofFloat(to, View.SCALE_X, SCALE_OUT, 1f),
                    ObjectAnimator.ofFloat(to, View.SCALE_Y, SCALE_OUT, 1f),
                    ObjectAnimator.ofFloat(to, View.TRANSLATION_X, slideStart, 0f),
                )
            )
        }

        animatorSet.playTogether(animators)

        return animatorSet
    }

    override fun resetFromView(from: View) {
        // Restores the outgoing view's animated properties so it is not left shrunk, faded or
        // offset if shown again.
        from.scaleX = 1f
        from.scaleY = 1f
        from.alpha = 1f
        from.translationX = 0f
    }

    companion object {
        private const val SCALE_OUT = 0.9f
        private const val FADE_OUT = 0f
        private const val RESPONSE_MULTIPLIER = 1.5f
    }
}
