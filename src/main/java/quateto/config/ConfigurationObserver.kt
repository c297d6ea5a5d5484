package quateto.config

import android.content.res.Configuration
import androidx.core.util.Consumer as Listener

/**
 * Pairs add and remove calls for listeners of Configuration values.
 */
interface ConfigurationObserver {
    fun addConfigurationListener(listener: Listener<Configuration>)
    fun removeConfigurationListener(listener: Listener<Configuration>)
}
