/*
 * Registers the workspace feature's Koin dependencies: view models as factories that take
 * constructor arguments from the caller's parameters, a setup view model bound to a named scope,
 * and app-wide singletons for account storage, the active workspace and a deeplink navigator.
 */
package app.workspaces

import android.content.Context
import app.accountsetup.ViewModelSetup
import app.datastore2.DataStoreRegistry
import app.legal.LegalViewModel
import app.navigation.DeeplinkNavigator
import com.belbero.repository.account.AccountDataStore
import email.SetEmailCodeViewModel
import email.SetEmailViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose
import workspace.screen.select.SwitchWorkspaceViewModel
import workspaces.WorkspacesViewModel

val appModule = module {
    // A new instance is built on each request, with the Boolean supplied by the caller's
    // parameters.
    factory { (flag: Boolean) ->
        WorkspacesViewModel(
            flag,
        )
    }
    // Scoped under the view model's class name; the instance is destroyed when that scope closes.
    scope(named(ViewModelSetup::class.java.name)) {
        scoped { (accountId: Long) ->
            ViewModelSetup(
                accountId,
            )
        } onClose {
            // The callback's value may be null, so destroy runs only when an instance exists.
            it?.destroy()
        }
    }
    factory {
        SetEmailViewModel()
    }
    factory { (email: String, id: Long) ->
        SetEmailCodeViewModel(
            email,
            id,
        )
    }
    factory {
        SwitchWorkspaceViewModel()
    }
    factory { (id: Long) ->
        LegalViewModel(
            id,
        )
    }
    // The registry is asked for the store under the key "workspaces"; the lambda builds it from
    // the context, scope and Json the registry passes in.
    single<AccountDataStore> {
        get<DataStoreRegistry>().getOrCreate("workspaces") { context: Context, coroutineScope: CoroutineScope, json: Json ->
            AccountDataStore(
                context,
                json,
                coroutineScope,
            )
        }
    }
    // singleOf fills ActiveWorkspace's constructor arguments from this container.
    singleOf(::ActiveWorkspace)
    // The qualifier keeps this navigator apart from other DeeplinkNavigator bindings, so lookups
    // must use named("workspaces").
    single<DeeplinkNavigator>(named("workspaces")) { DeeplinkHandler() }
}
