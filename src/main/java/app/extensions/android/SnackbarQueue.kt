/*
 * Serialises snackbars so that one is shown at a time across the app. Each request is built,
 * restyled, passed to the caller's optional block, given the shared dismissal callback and then
 * queued. A request made while nothing is showing starts at once, and each dismissal pulls the
 * next one. The queue and the showing flag are process-wide state held in this object.
 */
package app.extensions.android

import app.extensions.android.R
import app.phone.dpToPxInt
import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.descendants
import androidx.core.widget.TextViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import java.util.ArrayDeque
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean

object SnackbarQueue {

    /**
     * FIFO of built snackbars waiting their turn; the one on screen has already been polled out of
     * it.
     */
    private val snackbarQueue: Queue<Snackbar> = ArrayDeque()
    /**
     * True from the moment a snackbar is started until a dismissal finds the queue empty.
     */
    private val showing = AtomicBoolean(false)

    // Shows the next queued snackbar once the current one is dismissed
    private val callback = object : Snackbar.Callback() {

        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            snackbarQueue.poll()
                ?.show()
                ?: showing.set(false)
        }
    }

    @SuppressLint("RestrictedApi")
    private fun styleSnackbar(snackbar: Snackbar) {
        // The casts assume the Material snackbar layout, whose first child is the container
        // holding the action button searched below.
        val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
        val container = snackbarLayout.getChildAt(0) as ViewGroup
        container.setPaddingRelative(
            4.dpToPxInt(),
            container.paddingTop,
            4.dpToPxInt(),
            container.paddingBottom
        )
        snackbarLayout.background = ContextCompat.getDrawable(
            snackbarLayout.context,
            R.drawable.snackbar_background
        )

        var button: MaterialButton? = container
            .descendants
            .filter(MaterialButtonFilter)
            .firstOrNull()
                as MaterialButton?
        button?.run {
            TextViewCompat.setTextAppearance(this, R.style.SnackbarButtonTextAppearance)
        }

        snackbar.setActionTextColor(
            ContextCompat.getColor(
                snackbarLayout.context,
                R.color.snackbar_action_text
            )
        )

        snackbar.setBackgroundTint(
            ContextCompat.getColor(
                snackbarLayout.context,
                R.color.snackbar_background_tint
            )
        )
    }

    fun showResource(view: View?, text: Int, duration: Int, block: ((snackbar: Snackbar) -> Unit)?) {
        view?.let {
            val text = it.context.getString(text)
            SnackbarQueue.showText(view, text, duration, block)
        }
    }

    /**
     * Styling runs before the caller's block, so the block can override any of it; the callback is
     * added last.
     */
    fun showText(view: View?, text: String, duration: Int, block: ((snackbar: Snackbar) -> Unit)?) {
        view?.run {
            val snackbar: Snackbar = try {
                Snackbar.make(this, text, duration).also {
                    styleSnackbar(it)
                    block?.invoke(it)
                    it.addCallback(callback)
                }
            } catch (e: IllegalArgumentException) {
                // Snackbar.make throws when the view has no suitable parent; the request is then
                // dropped and the queue is left untouched.
                return@run
            }

            snackbarQueue.add(snackbar)
            // Only the call that flips the flag from false to true starts the queue; later calls
            // leave their snackbar for the dismissal callback.
            if (!showing.getAndSet(true)) {
                snackbarQueue.poll()?.show()
            }
        }
    }

    private object MaterialButtonFilter : (Any?) -> Boolean {
        override fun invoke(any: Any?): Boolean = any is MaterialButton
    }
}
