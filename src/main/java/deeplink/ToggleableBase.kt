package deeplink

import files.repository.AttachTasksHandler
import wi.b_2

abstract class ToggleableBase : AttachTasksHandler() {

    /**
     * The toggle is created from false.
     */
    private val flag = b_2.a(false)

    fun isEnabled2() = flag.a()

    fun setEnabled2(boolean: Boolean) = flag.b(boolean)
}
