/*
 * Declares a Koin module that binds the "forms" deeplink navigator, a new FormViewModel for each
 * lookup, and one shared FormRepository.
 */
package app.di2

import app.forms.FormViewModel
import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module
import repository.form.FormRepository

val formsModule = module {
    single<DeeplinkNavigator>(named("forms")) { NoOpDeeplinkHandler }
    // The caller must pass the form id as a parameter; each lookup builds a new view model.
    factory { (id: String) -> FormViewModel(id) }
    single { FormRepository() }
}
