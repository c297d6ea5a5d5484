/*
 * Declares the drafts feature's Koin bindings on top of draftModule: one shared repository, a view
 * model built for each request, and a navigator for deeplinks under a name.
 */
package app.di9

import app.draft.DraftsRepository
import app.draft.module as draftModule
import app.drafts.DraftListType
import app.navigation.DeeplinkNavigator
import drafts.screen.DraftsViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val draftsFeatureModule = module {
    includes(draftModule)
    single<DraftsRepository> {
        DraftsRepository()
    }

    // Callers must pass the DraftListType as a Koin parameter, and each resolution builds a new
    // view model.
    factory<DraftsViewModel> { (type: DraftListType) ->
        DraftsViewModel(type)
    }

    // The "drafts" qualifier keeps this navigator apart from other DeeplinkNavigator bindings.
    single<DeeplinkNavigator>(named("drafts")) {
        DraftsDeeplinkHandler
    }
}
