/*
 * Declares adding and removing callbacks that receive Int values.
 */
package quateto.config

import androidx.core.util.Consumer

interface IntObserver {
    fun addIntListener(listener: Consumer<Int>)
    fun removeIntListener(listener: Consumer<Int>)
}
