package app.view

import android.view.View
import android.view.ViewGroup
import app.router.ChangeHandler

class InstantTransition : ChangeHandler() {

    /**
     * Calls complete() at once and leaves the container and both views untouched.
     */
    override fun performChange(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        changeListener: ChangeListener
    ) = changeListener.complete()

    override fun isInstant() = true

    override fun copy() = InstantTransition()

}
