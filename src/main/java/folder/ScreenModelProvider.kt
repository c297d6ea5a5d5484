/*
 * Fetches a FolderViewModel from the given Koin scope, or from the root scope when that scope is
 * null, passing the qualifier and lazily built parameters. It then ties the model's lifetime to
 * the owning screen.
 */
package folder

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import app.navigation.BaseScreen
import app.navigation.BaseViewModel

class ScreenModelProvider(
    private val provider: Scope?,
    private val scope: Qualifier?,
    private val parameters: () -> ParametersHolder,
    private val owner: BaseScreen
) : () -> BaseViewModel {
    override fun invoke(): BaseViewModel {
        val model = (provider?.get<BaseViewModel>(FolderViewModel::class, scope, parameters) ?: owner.getKoin().scopeRegistry.rootScope.get<BaseViewModel>(FolderViewModel::class, scope, parameters))
        // Each invoke registers another destroyer, so repeated calls would attach several
        // listeners.
        owner.addLifecycleListener(ScreenDestroyer(model))
        return model
    }
}
