/*
 * Koin bindings: a fresh ShareViewModel per injection, and one shared "share"-qualified deeplink
 * navigator.
 */
package app.share

import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModule = module {
    factory<ShareViewModel> { params -> ShareViewModel() }

    single<DeeplinkNavigator>(named("share")) { DeeplinkScreenHandler() }
}
