/*
 * Cross-fades the outgoing and incoming views over 300 ms inside one decelerating AnimatorSet.
 * Push and pop look the same.
 */
package app.navigation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler

class FadeTransition : AnimatorChangeHandler(300L) {

    override fun getAnimator(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        toAddedToContainer: Boolean
    ): Animator {
        // Either view may be null, so the set holds zero, one or two fades.
        val animators = mutableListOf<Animator>()
        if (from != null) {
            animators.addAll(arrayOf(ObjectAnimator.ofFloat(from, View.ALPHA, 1f, 0f)))
        }
        if (to != null) {
            animators.addAll(arrayOf(ObjectAnimator.ofFloat(to, View.ALPHA, 0f, 1f)))
        }
        return AnimatorSet().also {
            // A factor of 2.5 slows the end more sharply than the default factor of 1.
            it.interpolator = DecelerateInterpolator(2.5f)
            it.playTogether(animators)
        }
    }

    override fun resetFromView(from: View) {
        // Puts the outgoing view back to fully opaque so that reusing it does not show it faded
        // out.
        from.alpha = 1f
    }
}
