/*
 * Immutable record of tag changes for one property id, passed on as AttachInfo.
 */
package co.quateto.core.model

import app.results.AttachInfo
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId

/**
 * Every list defaults to empty, so a sender fills only what changed; deleted holds ids rather than
 * tags, and selected stays null unless given.
 */
data class TagsUpdateEvent(
        val propertyId: TagPropertyId,
        val attached: List<Tag> = emptyList(),
        val detached: List<Tag> = emptyList(),
        val updated: List<Tag> = emptyList(),
        val added: List<Tag> = emptyList(),
        val deleted: List<Long> = emptyList(),
        val selected: List<Tag>? = null
) : AttachInfo
