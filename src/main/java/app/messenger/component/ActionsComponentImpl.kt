/*
 * Emits each UI action into one shared flow from a coroutine on the provider's secondary scope, so
 * onAction never suspends its caller.
 */
package app.messenger.component

import kotlinx.coroutines.flow.MutableSharedFlow
import actions2.UiAction
import kotlinx.coroutines.launch

class ActionsComponentImpl(scopeProvider: SenderStateSource) : ActionsComponent {

    private val scope = scopeProvider.secondaryScope

    /**
     * With no replay and no buffer, each emit waits until current collectors take the action, and
     * an action emitted while nobody collects is lost.
     */
    private val actionsFlow = MutableSharedFlow<UiAction>()

    override fun onAction(action: UiAction) {
        scope.launch {
            getActions().emit(action)
        }
    }

    override fun getActions(): MutableSharedFlow<UiAction> = actionsFlow
}
