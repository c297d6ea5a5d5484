/*
 * Declares adding and removing callbacks that receive Configuration values.
 */
package quateto.config

import android.content.res.Configuration
import androidx.core.util.Consumer

interface ConfigurationObserver {
    fun addConfigurationListener(listener: Consumer<Configuration>)
    fun removeConfigurationListener(listener: Consumer<Configuration>)
}
