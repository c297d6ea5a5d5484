/*
 * Exposes a scheduled-count state that loadScheduledData fills in.
 */
package app.messenger.component

import app.message.task.CountProvider
import kotlinx.coroutines.flow.StateFlow

interface ScheduledComponent {

    val scheduledState: StateFlow<CountProvider?>
    fun loadScheduledData()
}
