package app.view

import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.ControllerChangeHandler as ChangeHandler
import com.bluelinelabs.conductor.ControllerChangeHandler.ControllerChangeCompletedListener as ChangeListener

class InstantTransition : ChangeHandler() {

    /**
     * Calls onChangeCompleted() at once and leaves the container and both views untouched.
     */
    override fun performChange(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        changeListener: ChangeListener
    ) = changeListener.onChangeCompleted()

    override val isReusable = true

    override fun copy() = InstantTransition()

}
