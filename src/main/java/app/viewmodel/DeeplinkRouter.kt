/*
 * Handles deeplinks for the important screen: getDeeplinks lists EmptyParcelable as the only type,
 * and navigate pushes a new ImportantScreen when given one.
 */
package app.viewmodel

import app.deeplink.Deeplink
import app.model.parcel.EmptyParcelable
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import com.bluelinelabs.conductor.Router
import important.screen.ImportantScreen
import kotlin.reflect.KClass

internal class DeeplinkRouter : DeeplinkNavigator {

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Any other deeplink type matches no branch and does nothing.
        when (deeplink) {
            is EmptyParcelable -> router.pushController(ImportantScreen())
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> {
        return arrayOf(EmptyParcelable::class)
    }
}
