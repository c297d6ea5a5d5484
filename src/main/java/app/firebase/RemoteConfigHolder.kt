/*
 * Holds a lazily created Firebase Remote Config instance and applies default settings the first
 * time it is accessed.
 */
package app.firebase

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import messaging.MessagingKoinComponent
import org.koin.core.component.inject

class RemoteConfigHolder : MessagingKoinComponent {

    private val context: Context by inject()

    private val config: FirebaseRemoteConfig by lazy {
        // setConfigSettingsAsync runs asynchronously, and its result is not awaited.
        FirebaseRemoteConfig.getInstance().apply { setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder().build()) }
    }
}
