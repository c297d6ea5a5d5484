/*
 * Contract for posting UI actions and reading them back as a shared flow.
 */
package app.messenger.component

import kotlinx.coroutines.flow.MutableSharedFlow
import actions2.UiAction

interface ActionsComponent {
    fun onAction(action: UiAction)

    fun getActions(): MutableSharedFlow<UiAction>
}
