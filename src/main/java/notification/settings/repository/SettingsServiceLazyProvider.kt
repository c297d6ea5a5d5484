/*
 * Resolves the notification settings store from Koin on each call, deferring the lookup until
 * invoked.
 */
package notification.settings.repository

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class SettingsServiceLazyProvider(
    private val type: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> NotificationSettingsStore {
    /**
     * Scoped components resolve from their own scope; any other component falls back to its Koin
     * root scope.
     */
    override fun invoke(): NotificationSettingsStore = when (val component = type) {
        is KoinScopeComponent -> component.scope.get(qualifier, parameters)
        else -> component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
