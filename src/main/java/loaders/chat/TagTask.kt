/*
 * A LoadTask holding the latest Tag for the given tagId.
 */
package loaders.chat

import com.belbero.model.tag.Tag

open class TagTask(val tagId: Long) : LoadTask<Tag>()
