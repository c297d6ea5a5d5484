/*
 * Holds one atomic on/off flag, false at start, read and written without locking across threads.
 */
package deeplink

import files.repository.AttachTasksHandler
import kotlinx.atomicfu.atomic

abstract class ToggleableBase : AttachTasksHandler() {

    private val flag = atomic(false)

    fun isEnabled2() = flag.value

    fun setEnabled2(boolean: Boolean) {
        flag.value = boolean
    }
}
