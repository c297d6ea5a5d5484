/*
 * Animates a bottom-sheet screen in and out by sliding its sheet while fading the sheet and its
 * scrim together. On push it finds the bottomSheet and scrim views inside the incoming view,
 * slides the sheet up from half its peek height and fades both in. When that animation ends or is
 * cancelled, it completes and clears pendingContinuation. On pop it plays the reverse on the
 * outgoing view. A caller that sets pendingContinuation before a push can await it to continue
 * once the enter animation is over.
 */
package app.navigation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler
import app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.CompletableDeferred

class BottomSheetTransition : AnimatorChangeHandler {

    /**
     * Only the push animation's listener completes and clears this, so a value set for a pop is
     * never completed here.
     */
    var pendingContinuation: CompletableDeferred<Unit>? = null

    constructor() : super()

    constructor(duration: Long) : super(duration)

    constructor(duration: Long, removesFromViewOnPush: Boolean) : super(duration, removesFromViewOnPush)

    override fun getAnimator(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        toAddedToContainer: Boolean,
    ): Animator {
        val set = AnimatorSet()
        if (isPush) {
            if (to != null) {
                // The sheet must exist and must carry a BottomSheetBehavior in its layout params,
                // otherwise BottomSheetBehavior.from throws. The scrim lookup is not forced
                // non-null.
                val sheet = to.findViewById<View>(R.id.bottomSheet)!!
                val scrim = to.findViewById<View>(R.id.scrim)
                // Start offset is half of the peek height. For example, 600 gives a starting translationY of
                // 300.
                val sheetHeight = BottomSheetBehavior.from(sheet).peekHeight
                set.playTogether(
                    ObjectAnimator.ofFloat(sheet, View.TRANSLATION_Y, sheetHeight / 2f, 0f),
                    ObjectAnimator.ofFloat(sheet, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(scrim, View.ALPHA, 0f, 1f),
                )
                set.addListener(object : android.animation.Animator.AnimatorListener {
                    override fun onAnimationStart(animation: android.animation.Animator) {
                    }
                    // Completing on both end and cancel lets an awaiting coroutine resume even
                    // when the transition is interrupted.
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        pendingContinuation?.complete(Unit)
                        pendingContinuation = null
                    }
                    override fun onAnimationCancel(animation: android.animation.Animator) {
                        pendingContinuation?.complete(Unit)
                        pendingContinuation = null
                    }
                    override fun onAnimationRepeat(animation: android.animation.Animator) {
                    }
                })
            }
        } else if (from != null) {
            // On pop the outgoing sheet slides down from 0 to half its peek height, for example to
            // 300 for a peek height of 600, while sheet and scrim fade out.
            val sheet = from.findViewById<View>(R.id.bottomSheet)!!
            val scrim = from.findViewById<View>(R.id.scrim)
            val sheetHeight = BottomSheetBehavior.from(sheet).peekHeight
            set.playTogether(
                ObjectAnimator.ofFloat(sheet, View.TRANSLATION_Y, 0f, sheetHeight / 2f),
                ObjectAnimator.ofFloat(sheet, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(scrim, View.ALPHA, 1f, 0f),
            )
        }
        // For a push with no incoming view, or a pop with no outgoing view, the set holds no
        // animators.
        return set
    }

    /**
     * Restores the outgoing root view's translation and alpha to their resting values.
     */
    override fun resetFromView(from: View) {
        from.translationY = 0f
        from.alpha = 1f
    }
}
