/*
 * Registers account dependencies with Koin: a new SsoViewModel for each request, built from a
 * passed string, one shared SsoRepository, and the deeplink handler as a DeeplinkNavigator.
 */
package app.account.di

import app.navigation.DeeplinkNavigator
import app.sso.screen.SsoViewModel
import com.belbero.repository.account.SsoRepository
import org.koin.core.qualifier.named
import org.koin.dsl.module

val accountModule = module {
    factory { (vm: String) -> SsoViewModel(vm) }
    single { SsoRepository() }
    single<DeeplinkNavigator>(named("")) { AccountDeeplinkHandler() }
}
