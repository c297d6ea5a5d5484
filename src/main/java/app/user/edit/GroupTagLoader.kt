/*
 * Fetches tags for the given ids under the group tags property through the view model's tracker,
 * and can be called as a suspending function from an id list to tags.
 */
package app.user.edit

import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId

internal class GroupTagLoader(private val viewModel: UserEditViewModel) : suspend (List<Long>) -> List<Tag> {

    // A missing result yields an empty list
    override suspend fun invoke(ids: List<Long>): List<Tag> =
        viewModel.tracker.tagsByIds(
            propertyId = TagPropertyId.GroupTags,
            ids = ids
        ).data ?: emptyList()
}
