/*
 * Fills tag tasks with custom tags of one property, looked up through a repository resolved from
 * Koin. Tag ids are deduplicated before the request, and every list the repository's flow emits is
 * matched back onto each task by tag id.
 */
package app.chat.loading

import app.repository2.CustomTagRepository
import com.belbero.model.tag.TagPropertyId
import loaders.chat.TagTask
import org.koin.core.component.KoinScopeComponent
import org.koin.mp.KoinPlatformTools

suspend fun TaskTagLoader.loadTaskTags(
    tasks: List<TagTask>,
    tagPropertyId: TagPropertyId
) {
    fillTaskTags(tasks, tagPropertyId)
}

private fun resolveTagRepository(
    lazyRepository: Lazy<CustomTagRepository>,
): CustomTagRepository = lazyRepository.value

private suspend fun TaskTagLoader.fillTaskTags(
    tasks: List<TagTask>,
    tagPropertyId: TagPropertyId
) {
    if (tasks.isEmpty()) return

    // Tasks tagged [a, a, b] request only [a, b]; both a tasks later receive the same tag.
    val requestedTags = tasks.map { it.tagId }.distinct()
    if (requestedTags.isNotEmpty()) {
        // As with messages, the component's own scope is preferred over the Koin root scope.
        val tagRepository = resolveTagRepository(lazy(KoinPlatformTools.defaultLazyMode(), {
            val koinScope =
                if (this is KoinScopeComponent) this.scope else this.getKoin().scopeRegistry.rootScope
            koinScope.get<CustomTagRepository>()
        }))

        // Tasks whose tag id is missing from an emitted list keep their previous data.
        tagRepository.retrieveTagsById(tagPropertyId, requestedTags)
            .collect { customTags ->
                tasks.forEach { task ->
                    val data = customTags.find { customTag -> customTag.id == task.tagId }
                    if (data != null) task.setData(data)
                }
            }
    }
}
