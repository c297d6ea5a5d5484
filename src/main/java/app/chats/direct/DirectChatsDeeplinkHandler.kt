package app.chats.direct

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushOrReplace
import app.parcel3.UnitParcelable
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

/**
 * Deeplink handler for the direct chats screen deeplinks.
 */
internal object DirectChatsDeeplinkHandler : DeeplinkNavigator {

    /**
     * Push the direct chats screen to the screen stack.
     */
    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Only UnitParcelable deeplinks are acted on, matching getDeeplinks; any other deeplink is
        // ignored.
        if (deeplink is UnitParcelable) {
            router.pushOrReplace(DirectChatsScreen())
        }
    }

    /**
     * Deeplink types supported by this handler.
     */
    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(UnitParcelable::class)
}
