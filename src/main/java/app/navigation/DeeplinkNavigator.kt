package app.navigation

import Z4.i_2
import app.deeplink.Deeplink
import kotlin.reflect.KClass

interface DeeplinkNavigator : nk.a_2 {

    /**
     * Registry lookups match a deeplink's exact class, so list each concrete subclass.
     */
    fun getDeeplinks(): Array<KClass<out Deeplink>>

    fun navigate(router: i_2, deeplink: Deeplink, animate: Boolean)
}
