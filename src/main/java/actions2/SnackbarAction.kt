/*
 * Shows a snackbar whose text is a literal message or else a string resource, optionally anchored
 * to another view; equality and hashing use both fields, so two instances with the same
 * configuration compare equal.
 */
package actions2

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import app.extensions.android.showSnackbarText
import app.navigation.NavigationRes
import com.google.android.material.snackbar.Snackbar

/**
 * Streams notification snackbar.
 *
 */
open class SnackbarAction(
    @param:StringRes private val textRes: Int = NavigationRes.defaultTextRes,
    private val message: String? = null
) : ActionMarker {

    fun getMessage(context: Context): String {
        return message ?: context.getString(textRes)
    }

    fun show(view: View?, anchor: View? = null) {
        // A null view shows nothing.
        view?.context?.let {
            view.showSnackbarText(getMessage(it), 0) { snackbar -> anchorTo(anchor, snackbar) }
        }
    }

    private fun anchorTo(view: View?, snackbar: Snackbar) {
        // A null anchor leaves the snackbar's anchor unchanged.
        view?.let(snackbar::setAnchorView)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other is SnackbarAction -> {
                textRes == other.textRes && message == other.message
            }

            else -> false
        }
    }

    override fun hashCode(): Int {
        // Example: textRes 7 with a null message gives 217; mixing both fields keeps hashCode
        // consistent with equals.
        return textRes * 31 + (message?.hashCode() ?: 0)
    }
}
