package quateto.config

import android.content.res.Configuration
import callback.Listener

/**
 * Pairs add and remove calls for listeners of Configuration values.
 */
interface ConfigurationObserver {
    fun addConfigurationListener(listener: Listener<Configuration>)
    fun removeConfigurationListener(listener: Listener<Configuration>)
}
