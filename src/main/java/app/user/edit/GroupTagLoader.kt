package app.user.edit

import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId

/**
 * Callable wrapper that fetches group tags for the given ids through the view model's tracker.
 */
class GroupTagLoader(private val viewModel: UserEditViewModel) {

    // A missing result yields an empty list
    suspend operator fun invoke(ids: List<Long>): List<Tag> =
        viewModel.tracker.fetchTags(
            tagPropertyId = TagPropertyId.GroupTags,
            tagIds = ids
        ).data ?: emptyList()
}
