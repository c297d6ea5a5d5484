package tag.screen

import app.chat.model2.EntityIdList
import app.chat.model2.PropertyRef
import app.chat.model2.SelectableIdList
import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushScreen
import app.tags.attached.AttachedTagsScreen
import app.tags.attached.AttachedTagsViewModel
import app.tags.available.AvailableTagsScreen
import app.tags.available.AvailableTagsViewModel
import com.belbero.model.tag.TagPropertyId
import com.bluelinelabs.conductor.Router
import org.koin.core.qualifier.named
import org.koin.dsl.module
import tags.screen.TagsScreen
import tags.screen.TagsViewModel
import kotlin.reflect.KClass

/**
 * Opens the tag screens for the deeplinks the property fields send: a property's tags
 * (PropertyRef), an entity's attached tags (EntityIdList, from a tags field) and the tags to pick
 * for it (SelectableIdList, from the field's add button).
 */
internal object TagsDeeplinkNavigator : DeeplinkNavigator {

    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(PropertyRef::class, EntityIdList::class, SelectableIdList::class)

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        when (deeplink) {
            is PropertyRef -> router.pushScreen(TagsScreen(TagPropertyId.fromString(deeplink.propertyId)))
            is EntityIdList -> router.pushScreen(
                AttachedTagsScreen(TagPropertyId.fromString(deeplink.propertyId), deeplink.entityId, deeplink.initialIds)
            )
            is SelectableIdList -> router.pushScreen(
                AvailableTagsScreen(
                    TagPropertyId.fromString(deeplink.propertyId),
                    deeplink.entityId,
                    deeplink.initialIds,
                    deeplink.showSelected,
                )
            )
        }
    }
}

/**
 * The view model of a property's tags list; the tag editor's view model, made per tag (a property's tag id, -1 for a new tag, and its name);
 * the view models of an entity's attached tags and of the tags to pick for it (entity id -1: a
 * local list only); the navigator of the tag screens' deeplinks.
 */
val tagModule = module {
    single<DeeplinkNavigator>(named("tags")) { TagsDeeplinkNavigator }
    factory { (propertyId: TagPropertyId) -> TagsViewModel(propertyId) }
    factory { (propertyId: TagPropertyId, id: Long, name: String?) -> TagViewModel(propertyId, id, name) }
    factory { (propertyId: TagPropertyId, entityId: Long, ids: List<Long>) -> AttachedTagsViewModel(propertyId, entityId, ids) }
    factory { (propertyId: TagPropertyId, entityId: Long, excludedIds: List<Long>, showSelected: Boolean) ->
        AvailableTagsViewModel(propertyId, entityId, excludedIds, showSelected)
    }
}
