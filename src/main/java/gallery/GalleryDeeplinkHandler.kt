package gallery

import Z4.i_2
import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushOrReplace
import attachment.EntityWrapper
import kotlin.reflect.KClass

class GalleryDeeplinkHandler : DeeplinkNavigator {
    override fun navigate(router: i_2, deeplink: Deeplink, animate: Boolean) {
        // Any other deeplink type does nothing, matching the single type returned by getDeeplinks.
        if (deeplink is EntityWrapper) {
            router.pushOrReplace(screen = SubsamplingGalleryScreen(deeplink))
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> {
        return arrayOf(EntityWrapper::class)
    }

}
