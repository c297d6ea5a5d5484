package tag.screen

import app.tags.attached.AttachedTagsViewModel
import app.tags.available.AvailableTagsViewModel
import com.belbero.model.tag.TagPropertyId
import org.koin.dsl.module

/**
 * The tag editor's view model, made per tag (a property's tag id, -1 for a new tag, and its name);
 * the view models of an entity's attached tags and of the tags to pick for it (entity id -1: a
 * local list only).
 */
val tagModule = module {
    factory { (propertyId: TagPropertyId, id: Long, name: String?) -> TagViewModel(propertyId, id, name) }
    factory { (propertyId: TagPropertyId, entityId: Long, ids: List<Long>) -> AttachedTagsViewModel(propertyId, entityId, ids) }
    factory { (propertyId: TagPropertyId, entityId: Long, excludedIds: List<Long>, showSelected: Boolean) ->
        AvailableTagsViewModel(propertyId, entityId, excludedIds, showSelected)
    }
}
