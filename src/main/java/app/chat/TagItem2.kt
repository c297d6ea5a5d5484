package app.chat

import com.belbero.model.tag.Tag

/**
 * List entry that wraps one Tag for a list of ListItems.
 */
class TagItem2(
    val tag: Tag
) : ListItem
