package app.di9

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushScreen
import drafts.screen.DraftsScreen
import kotlin.reflect.KClass
import router.Router
import work.schedule.ScheduledWorkOptions

object DraftsDeeplinkHandler : DeeplinkNavigator {
    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Any other deeplink type is silently ignored.
        if (deeplink is ScheduledWorkOptions) {
            router.pushScreen(DraftsScreen(deeplink.isScheduled))
        }
    }

    /**
     * Each read builds a new array.
     */
    override val deeplinks: Array<KClass<out Deeplink>>
        get() = arrayOf(ScheduledWorkOptions::class)
}
