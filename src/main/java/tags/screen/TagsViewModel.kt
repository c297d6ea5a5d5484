/*
 * Creates one tag data source for the property, bound to the view model's job, and gives it to the
 * screen as mainScope.
 */
package tags.screen

import com.belbero.model.tag.TagPropertyId
import app.navigation.BaseViewModel
import app.tags.repository.AllTagsDataSource

class TagsViewModel(
    private val propertyId: TagPropertyId,
) : BaseViewModel() {

    private val store = AllTagsDataSource(propertyId, job)

    val mainScope: AllTagsDataSource
        get() = store
}
