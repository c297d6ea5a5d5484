/*
 * Claims the profile and mobile-navigation schemes while listing no deeplink classes. Every parsed
 * URI maps to the same route in the others category, whatever its path or query.
 */
package settings.menu

import android.net.Uri
import app.deeplink.Deeplink
import app.deeplink.DeeplinkResolver
import app.model.InitialRoute
import app.model.ItemCategory
import app.navigation.DeeplinkNavigator
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

object ProfileDeeplinkHandler : DeeplinkNavigator, DeeplinkResolver {

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // No navigation is performed for these deeplinks
    }

    /**
     * Delegates unchanged to the interface's default fetchUserId.
     */
    override fun fetchUserId(deeplink: Deeplink) = super.fetchUserId(deeplink)

    override fun parseDeeplink(uri: Uri): InitialRoute {
        return InitialRoute(ItemCategory.OTHERS)
    }

    override fun getSchemes(): Array<String> = arrayOf(
        "profile",
        "mobile-navigation"
    )

    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf()
}
