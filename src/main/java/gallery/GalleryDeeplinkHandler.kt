/*
 * Routes gallery deeplinks: getDeeplinks declares EntityWrapper as the handled type, and navigate
 * builds a SubsamplingGalleryScreen from it and passes it to router.pushOrReplace.
 */
package gallery

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushOrReplace
import attachment.EntityWrapper
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

class GalleryDeeplinkHandler : DeeplinkNavigator {
    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Any other Deeplink type is silently ignored, and the animate flag is never used.
        if (deeplink is EntityWrapper) {
            router.pushOrReplace(controller = SubsamplingGalleryScreen(deeplink))
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> {
        return arrayOf(EntityWrapper::class)
    }

}
