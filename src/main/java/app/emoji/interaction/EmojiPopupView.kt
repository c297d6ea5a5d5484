/*
 * Shows an emoji preview as a blurred full-screen overlay. The view finds itself by its tag. show
 * binds the emoji into a centered content view, then runs a 200 ms animator that scales the
 * content from 0.7 to 1 and raises the blur radius toward the scale field. hide unbinds the
 * content and runs a 100 ms animator back down. The animator, emoji and scale fields are shared by
 * both paths, and each new animation cancels the running one. Until setupWith sets scale, scale
 * stays 0, so every blur radius is 0.
 */
package app.emoji.interaction

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import app.emoji.picker.EmojiLoader
import app.extensions.android.findAppCompatActivity
import app.phone.dpToPx
import com.belbero.emoji.ui.EmojiContentView
import com.belbero.model.emoji.Emoji
import eightbitlab.com.blurview.BlurAlgorithm
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.BlurViewFacade
import eightbitlab.com.blurview.RenderEffectBlur
import kotlin.math.min

/**
 * View-based popup that previews an [Emoji] with a scale animation.
 *
 * Add this view to your root layout; it renders a centered [EmojiContentView] sized to half
 * of the window's smaller side.
 *
 * Interaction:
 * - Click this view to call [hide].
 */
class EmojiPopupView(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BlurView(context, attrs, defStyleAttr), EmojiPopupInteractor {
    private val presenter = EmojiLoader.ImageEmojiLoader
    private val contentView: EmojiContentView

    private var animator: ValueAnimator? = null
    private var emoji: Emoji? = null
    private var scale: Float = 0f

    init {
        // getOrCreatePopup looks the popup up by this tag, so each container reuses one instance.
        tag = EmojiPopupView::class.simpleName
        setBlurEnabled(false)
        setBlurAutoUpdate(false)
        // The view stays hidden and unblurred until a show animation starts.
        isVisible = false
        translationZ = 24f.dpToPx(resources)
        contentView = EmojiContentView(context).apply {
            // The size is read once, here; for example, a 1080x2400 decor view gives a centered
            // 540x540 content view, and with no activity window the layout params are left unset.
            context.findAppCompatActivity()?.window?.decorView?.let { decorView ->
                val size = min(decorView.width, decorView.height) / 2
                layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
            }
        }
        addView(contentView)
        setOnClickListener(::dismissOnClick)
    }

    /** Dismisses the popup when clicked. */
    private fun dismissOnClick(@Suppress("unused") v: View) {
        hide()
    }

    /** Animates in, showing [emoji] and updating visibility/scale. */
    override fun show(emoji: Emoji) {
        // Showing the same emoji again does nothing, because hide resets emoji to null.
        if (this.emoji == emoji) return
        this.emoji = emoji
        // Cancelling first runs the old animator's cancel listener, which hides the view; the new
        // animator's start listener then makes it visible again.
        animator?.cancel()
        presenter.bindEmoji(emoji, contentView)
        // At offset 0.5 the content scale is 0.85, and with RenderEffectBlur the blur radius is 4.
        val newAnimator = ValueAnimator.ofFloat(.001f, 1f)
        newAnimator.addUpdateListener { onShowUpdate(newAnimator) }
        newAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
                setBlurEnabled(false)
                isVisible = false
            }

            // The overlay stays visible after the show animation ends, until hide runs.
            override fun onAnimationEnd(animation: Animator) = Unit
            override fun onAnimationRepeat(animation: Animator) = Unit
            override fun onAnimationStart(animation: Animator) {
                setBlurEnabled(true)
                isVisible = true
            }
        })
        newAnimator.duration = 200
        animator = newAnimator
        newAnimator.start()
    }

    /** Animates out and clears the current preview. */
    override fun hide() {
        emoji = null
        presenter.unbindView(contentView)
        animator?.cancel()
        val newAnimator = ValueAnimator.ofFloat(1f, .001f)
        newAnimator.addUpdateListener { onHideUpdate(newAnimator) }
        newAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
                isVisible = false
                setBlurEnabled(false)
                contentView.hideContent()
            }

            // Ending and cancelling run the same cleanup, so the overlay is hidden either way.
            override fun onAnimationEnd(animation: Animator) {
                isVisible = false
                setBlurEnabled(false)
                contentView.hideContent()
            }

            override fun onAnimationRepeat(animation: Animator) = Unit
            override fun onAnimationStart(animation: Animator) = Unit
        })
        newAnimator.duration = 100
        animator = newAnimator
        newAnimator.start()
    }

    private fun onHideUpdate(animator: ValueAnimator) {
        val offset = animator.animatedValue as Float
        setBlurRadius(scale * offset)
        // This local shadows the field; the line above used the field as the blur ceiling.
        val scale = .7f + offset * .3f
        contentView.scaleX = scale
        contentView.scaleY = scale
    }

    private fun onShowUpdate(animator: ValueAnimator) {
        val offset = animator.animatedValue as Float
        setBlurRadius(scale * offset)
        val scale = .7f + offset * .3f
        contentView.scaleX = scale
        contentView.scaleY = scale
    }

    override fun setupWith(rootView: ViewGroup, algorithm: BlurAlgorithm): BlurViewFacade {
        // Show drives f from about 0.008 to 8 for RenderEffectBlur, or 0.02 to 20 otherwise; hide runs the same
        // range back.
        scale = if (algorithm is RenderEffectBlur) 8f else 20f
        return super.setupWith(rootView, algorithm)
    }
}
