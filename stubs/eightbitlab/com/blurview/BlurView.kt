/*
 * Stand-in for the BlurView library (eightbitlab.com.blurview, served only outside the registries
 * reached here): the members the emoji popup calls. The view keeps the blur settings it is given
 * (radius, enabled, auto update, the root it blurs and the algorithm) and draws its children
 * without blurring what lies behind it.
 */
package eightbitlab.com.blurview

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

/** How the content behind the view is blurred. */
interface BlurAlgorithm

/** Blur through RenderEffect (Android 12 and later). */
class RenderEffectBlur : BlurAlgorithm

/** Blur through RenderScript (before Android 12). */
class RenderScriptBlur(val context: Context) : BlurAlgorithm

/** Settings of a blur view after it is set up. */
interface BlurViewFacade {
    fun setBlurEnabled(enabled: Boolean): BlurViewFacade
    fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade
    fun setBlurRadius(radius: Float): BlurViewFacade
}

open class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), BlurViewFacade {

    var blurRadius: Float = 16f
        private set
    var isBlurEnabled: Boolean = true
        private set
    var isBlurAutoUpdate: Boolean = true
        private set
    var blurRoot: ViewGroup? = null
        private set
    var blurAlgorithm: BlurAlgorithm? = null
        private set

    /** Sets the view up to blur [rootView] with the algorithm this Android version has. */
    fun setupWith(rootView: ViewGroup): BlurViewFacade = setupWith(
        rootView,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) RenderEffectBlur() else RenderScriptBlur(context),
    )

    open fun setupWith(rootView: ViewGroup, algorithm: BlurAlgorithm): BlurViewFacade {
        blurRoot = rootView
        blurAlgorithm = algorithm
        return this
    }

    override fun setBlurEnabled(enabled: Boolean): BlurViewFacade {
        isBlurEnabled = enabled
        return this
    }

    override fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade {
        isBlurAutoUpdate = enabled
        return this
    }

    override fun setBlurRadius(radius: Float): BlurViewFacade {
        blurRadius = radius
        return this
    }
}
