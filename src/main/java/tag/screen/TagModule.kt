package tag.screen

import com.belbero.model.tag.TagPropertyId
import org.koin.dsl.module

/** The tag editor's view model, made per tag (a property's tag id, -1 for a new tag, and its name). */
val tagModule = module {
    factory { (propertyId: TagPropertyId, id: Long, name: String?) -> TagViewModel(propertyId, id, name) }
}
