/*
 * Conductor change handler that switches controllers without any animation. It reports itself as
 * reusable and copies itself as a new instance.
 */
package app.view

import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeHandler.ControllerChangeCompletedListener

class InstantTransition : ControllerChangeHandler() {

    /**
     * Calls onChangeCompleted() at once and leaves the container and both views untouched.
     */
    override fun performChange(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        changeListener: ControllerChangeCompletedListener
    ) = changeListener.onChangeCompleted()

    /**
     * Tells Conductor this handler may be used for more than one change.
     */
    override val isReusable = true

    override fun copy() = InstantTransition()

}
