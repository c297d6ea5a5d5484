/*
 * Navigator object that declares the ParcelableUnit deeplink class but does nothing when asked to
 * navigate, for any router, deeplink or animate flag.
 */
package app.di2

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.parcel4.ParcelableUnit
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

internal object NoOpDeeplinkHandler : DeeplinkNavigator {

    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(
            ParcelableUnit::class
        )

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {

    }

}
