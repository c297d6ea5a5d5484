/*
 * Contract for a component that names the Deeplink classes it handles and navigates a Conductor
 * Router for one of them.
 */
package app.navigation

import com.bluelinelabs.conductor.Router
import org.koin.core.component.KoinComponent
import app.deeplink.Deeplink
import kotlin.reflect.KClass

interface DeeplinkNavigator : KoinComponent {

    fun getDeeplinks(): Array<KClass<out Deeplink>>

    fun navigate(router: Router, deeplink: Deeplink, animate: Boolean)
}
