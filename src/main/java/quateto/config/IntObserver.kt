package quateto.config

import androidx.core.util.Consumer as Listener

/**
 * Same add/remove listener pairing as ConfigurationObserver, but for Int values.
 */
interface IntObserver {
    fun addIntListener(listener: Listener<Int>)
    fun removeIntListener(listener: Listener<Int>)
}
