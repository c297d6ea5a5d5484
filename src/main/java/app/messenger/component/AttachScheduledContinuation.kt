/*
 * Stores link markup entries and, when invoked, passes them with the given scope to the
 * component's updateLinkAttaches.
 */
package app.messenger.component

import com.belbero.model.message.LinkMarkupEntry
import kotlinx.coroutines.CoroutineScope

internal class AttachScheduledContinuation(
    private val component: CommonSenderComponent,
    private val links: List<LinkMarkupEntry>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        component.updateLinkAttaches(scope, links)
    }
}
