/*
 * Base view model that emits one-off UI actions through uiActionFlow.
 */
package app.navigation

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

abstract class MviViewModel<UiState, UiEvent, UiAction> : BaseViewModel() {

    private val uiActions = MutableSharedFlow<UiAction>()

    val uiActionFlow = uiActions.asSharedFlow()

    var atomicFlag = AtomicBoolean(false)
        private set

    /**
     * The shared flow keeps no replay, so an action emitted while nothing collects is not
     * delivered later.
     */
    protected fun dispatchUiAction(action: UiAction) {
        scope.launch(Dispatchers.Main.immediate) {
            uiActions.emit(action)
        }
    }
}
