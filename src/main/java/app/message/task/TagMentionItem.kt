/*
 * Tag mention item whose id is the tag id prefixed with "tag_", which keeps it apart from user and
 * special item ids.
 */
package app.message.task

import com.belbero.model.chat.TagMention
import loaders.chat.TagTask

class TagMentionItem(val mention: TagMention): TagTask(mention.id), IdentifiedTask {

    private val mentionId: String = "tag_$tagId"

    override val id: String get() = mentionId
}
