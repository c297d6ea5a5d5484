/*
 * Exposes the member list for mentions and takes a mention string, which may be null.
 */
package app.messenger.component

import kotlinx.coroutines.flow.Flow
import app.message.task.IdentifiedTask

interface MentionsSource {

    fun observeMembers(): Flow<List<IdentifiedTask>>

    fun handleMention(mention: String?)

}
