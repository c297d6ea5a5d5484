package bindings

import android.view.SoundEffectConstants
import android.view.View

/**
 * For click listeners that act on their own (throttled) terms: plays the view's click sound once the
 * click is accepted.
 */
fun <V : View> ViewBinder<V>.notifyClick() {
    view.playSoundEffect(SoundEffectConstants.CLICK)
}
