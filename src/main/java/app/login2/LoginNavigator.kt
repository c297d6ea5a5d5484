/*
 * Routes the two auth deeplink types onto a Conductor router.
 */
package app.login2

import com.bluelinelabs.conductor.Router
import app.auth.AuthModeArgs
import app.auth.AuthRequestArgs
import app.deeplink.Deeplink
import app.login.otp.OtpScreen
import app.navigation.DeeplinkNavigator
import app.navigation.pushControllerOnce
import app.navigation.pushOrReplace
import auth.AuthScreen
import kotlin.reflect.KClass

class LoginNavigator : DeeplinkNavigator {
    /**
     * Declares the deeplink classes this navigator handles; navigate acts only on these two types.
     */
    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(
            AuthModeArgs::class,
            AuthRequestArgs::class
        )

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Any other deeplink type matches no branch and leaves the router untouched.
        when (deeplink) {
            is AuthModeArgs -> {
                // Mode arguments go through pushOrReplace with an AuthScreen for that mode.
                router.pushOrReplace(AuthScreen(deeplink.mode))
            }
            is AuthRequestArgs -> {
                // Request arguments push an OtpScreen for the request through pushControllerOnce.
                router.pushControllerOnce(OtpScreen(deeplink.request))
            }
        }
    }
}
