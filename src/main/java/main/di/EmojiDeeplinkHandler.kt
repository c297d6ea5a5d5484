/*
 * Maps incoming URIs to deeplinks and sends those deeplinks through the Conductor router. Parsing
 * yields InitialRoute only for the root path. Navigation opens the main screen for an initial
 * route. For blocking info it opens either a blocking screen or, for a 401 block, a splash that
 * erases the session.
 */
package main.di

import android.net.Uri
import app.deeplink.Deeplink
import app.deeplink.DeeplinkResolver
import app.main.BlockingScreen
import app.main.MainScreen
import app.main.SplashScreen
import app.model.BlockingInfo
import app.model.InitialRoute
import app.navigation.DeeplinkNavigator
import app.navigation.FadeTransitions
import app.navigation.SlideFadeTransitionFactory
import app.navigation.pushController
import app.navigation.pushControllerIfIdle
import com.bluelinelabs.conductor.Router
import com.belbero.model.bootstrap.Blocking
import kotlin.reflect.KClass

class EmojiDeeplinkHandler : DeeplinkNavigator, DeeplinkResolver {
    override fun getSchemes(): Array<String> =
        arrayOf("")

    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(
            InitialRoute::class,
            BlockingInfo::class
        )

    override fun parseDeeplink(uri: Uri): Deeplink? {
        return when {
            uri.path == "/" -> InitialRoute()
            else -> null
        }
    }

    override fun navigate(
        router: Router,
        deeplink: Deeplink,
        animate: Boolean
    ) {
        // Any deeplink other than these two types does nothing.
        when (deeplink) {
            is InitialRoute -> router.pushControllerIfIdle(
                controller = MainScreen(deeplink.initialRoute),
                FadeTransitions.create(),
                SlideFadeTransitionFactory.create()
            )

            is BlockingInfo -> when (deeplink.blocking) {
                // NEED_PAY and the else branch both push a BlockingScreen with the same blocking
                // value.
                Blocking.NEED_PAY -> pushController(
                    router = router,
                    controller = BlockingScreen(deeplink.blocking)
                )

                // The session-erasing splash is pushed only when the top of the backstack isn't
                // already a SplashScreen, so repeated 401s don't stack splashes.
                Blocking.USER_BLOCKED_401 -> if (router.backstack.last().controller !is SplashScreen) {
                    pushController(
                        router = router,
                        controller = SplashScreen(eraseSession = true)
                    )
                }

                else -> pushController(
                    router = router,
                    controller = BlockingScreen(deeplink.blocking)
                )
            }

            else -> {}
        }
    }
}
