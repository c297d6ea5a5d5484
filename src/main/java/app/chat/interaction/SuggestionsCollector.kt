/*
 * Acts as a suspending collector for lists of identified tasks, passing each list it receives to
 * the bound floating mentions view.
 */
package app.chat.interaction

import bindings.ViewBinder
import com.belbero.messenger.view.mentions.FloatingMentionsView
import app.message.task.IdentifiedTask

class SuggestionsCollector(
    private val binder: ViewBinder<FloatingMentionsView>
) : suspend (List<IdentifiedTask>) -> Unit {
    override suspend fun invoke(p1: List<IdentifiedTask>) {
        binder.view.showMentions(p1)
    }
}
