/*
 * Koin definition that always returns the DeeplinkHandler object as the DeeplinkNavigator,
 * ignoring scope and parameters.
 */
package chat

import app.navigation.DeeplinkNavigator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChatRouterProvider : (Scope, ParametersHolder) -> DeeplinkNavigator {
    override fun invoke(scope: Scope, params: ParametersHolder): DeeplinkNavigator {
        return DeeplinkHandler
    }
}
