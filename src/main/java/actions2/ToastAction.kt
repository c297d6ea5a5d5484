package actions2

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Streams notification toast.
 *
 */
class ToastAction(
    @param:StringRes private val textRes: Int = 0,
    private val message: String? = null
) : ActionMarker {

    fun show2(view: View?) {
        view?.context?.let {
            // A blank message falls back to textRes; with neither there is nothing to show.
            val text = message?.takeIf(String::isNotBlank) ?: textRes.takeIf { res -> res != 0 }?.let(it::getString) ?: return
            Toast.makeText(it, text, Toast.LENGTH_SHORT).show()
        }
    }
}
