/*
 * Registers with Koin a new PromoViewModel for each request and a single PromoDeeplinkHandler,
 * bound as DeeplinkNavigator under the "promo" qualifier.
 */
package promo

import app.navigation.DeeplinkNavigator
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

private const val ROUTER_NAME = "promo"

val promoModule = module(false) {
    configureModule()
}

private fun Module.configureModule() {
    factory<PromoViewModel> { PromoViewModel() }
    single<DeeplinkNavigator>(named(ROUTER_NAME)) {
        PromoDeeplinkHandler()
    }
}
