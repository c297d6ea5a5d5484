/*
 * Registers the main screen's view models, startup task and deeplink navigator with Koin.
 */
package main.di

import app.main.MainViewModel
import app.navigation.DeeplinkNavigator
import com.belbero.main.screen.BootstrapViewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import startup.StartupTask

val mainModule: Module = module {
    configureModule()
}

private fun Module.configureModule() {
    factory { MainViewModel() }
    factory { BootstrapViewModel() }
    // The work of a fresh launch that MainActivity runs.
    factory { StartupTask() }
    // One shared instance under the "main" qualifier, unlike the factories above, which create a
    // new object on each lookup.
    single<DeeplinkNavigator>(named("main")) {
        EmojiDeeplinkHandler()
    }
}
