/*
 * Compose screen that shows the notification promo and navigates to the deeplink it was given when
 * the user taps continue. The deeplink is also stored in the screen's bundle under the key
 * "deeplink". The Bundle constructor reads it back from there, so the screen can be rebuilt from
 * its arguments.
 */
package promo

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.core.os.bundleOf
import app.deeplink.Deeplink
import app.navigation.ComposableScreen
import org.koin.core.component.inject
import app.phone.isAtLeastTiramisu
import notification.settings.repository.NotificationSettingsStore

public class NotificationsPromoScreen(private val nextScreenDeeplink: Deeplink) : ComposableScreen(bundleOf("deeplink" to nextScreenDeeplink)) {
    /**
     * Injected through Koin and passed to the promo UI.
     */
    private val promoDependency: NotificationSettingsStore by inject()

    public constructor(bundle: Bundle) : this(deeplinkFrom(bundle))

    @Composable
    override fun ComposeContent() {
        showNotificationScreen(
            notificationPromoDependency = promoDependency,
            onContinueClick = {
                navigate(nextScreenDeeplink)
            },
        )
    }
}

private fun deeplinkFrom(bundle: Bundle): Deeplink {
    // On Tiramisu and later the typed getParcelable is used, and on older versions the untyped
    // one. A missing entry throws IllegalStateException.
    return (if (isAtLeastTiramisu()) bundle.getParcelable("deeplink", Deeplink::class.java) else bundle.getParcelable<Deeplink>("deeplink"))
        ?: throw IllegalStateException("No parcelable in the bundle with key deeplink")
}
