/*
 * Routes ScheduledWorkOptions deeplinks to the drafts screen. getDeeplinks declares that single
 * type, and navigate pushes a DraftsScreen carrying the deeplink's isScheduled flag.
 */
package app.di9

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushScreen
import drafts.screen.DraftsScreen
import kotlin.reflect.KClass
import com.bluelinelabs.conductor.Router
import work.schedule.ScheduledWorkOptions

object DraftsDeeplinkHandler : DeeplinkNavigator {
    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Any other deeplink type is ignored and nothing is pushed.
        if (deeplink is ScheduledWorkOptions) {
            router.pushScreen(DraftsScreen(deeplink.isScheduled))
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(ScheduledWorkOptions::class)
}
