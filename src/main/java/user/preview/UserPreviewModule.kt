package user.preview

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import app.parcel.EmptyParcel
import app.parcel.UserKeyParcel
import app.status.StatusesScreen
import com.bluelinelabs.conductor.Router
import org.koin.core.qualifier.named
import org.koin.dsl.module
import kotlin.reflect.KClass

/**
 * Opens a user's preview (UserScreen) for the UserKeyParcel that the employee, task, call and chat
 * screens send.
 */
internal object UserPreviewDeeplinkHandler : DeeplinkNavigator {

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        if (deeplink is UserKeyParcel) {
            router.pushController(UserScreen(deeplink.userId))
        }
        // The own card's "Set status" (UserScreenAction.EditStatus) opens the statuses screen.
        if (deeplink is EmptyParcel) router.pushController(StatusesScreen())
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(UserKeyParcel::class, EmptyParcel::class)
}

/**
 * Definitions module for the user preview screen.
 */
internal val userPreviewModule = module {
    single<DeeplinkNavigator>(named("user_preview")) { UserPreviewDeeplinkHandler }
}
