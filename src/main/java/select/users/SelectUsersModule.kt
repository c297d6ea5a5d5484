/*
 * Koin module for user selection: it registers the deeplink handler as a named singleton, and a
 * factory that builds a new view model from the supplied SelectionParameters.
 */
package select.users

import com.belbero.model.user.select.SelectionParameters
import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

val selectUsersModule = module {
    single<DeeplinkNavigator>(named("select_users")) { SelectUsersDeeplinkHandler() }
    // Callers must pass a SelectionParameters when resolving, since the factory destructures it
    // from the parameters.
    factory { (parameters: SelectionParameters) ->
        SelectUsersViewModel(parameters)
    }
}
