package app.tags

import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.di4.StubApi
import app.listcontroller.DecoratedItem
import app.repository2.CustomTagRepository
import app.results.ScreenResults
import app.tags.attached.AttachedTagsViewModel
import app.tags.available.AvailableTagsViewModel
import co.quateto.core.model.TagRequest
import co.quateto.core.model.TagsUpdateEvent
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.mikepenz.fastadapter.FastAdapter
import datapoint.Result
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import ui.list.ListState

/**
 * The tags of a task being made (entity id -1, as the task editor opens the tag screens): the tags
 * to pick are listed from the stub server and the picked one is handed back to the editor; the
 * attached tags are loaded by id from the server and a detached one is handed back.
 */
@RunWith(RobolectricTestRunner::class)
class TaskTagsTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** The tags event that [block] hands back to the screen waiting for it. */
    private fun handedBack(block: suspend () -> Unit): TagsUpdateEvent = api.call {
        coroutineScope {
            val event = async(start = CoroutineStart.UNDISPATCHED) { ScreenResults.results.first { it is TagsUpdateEvent } as TagsUpdateEvent }
            block()
            event.await()
        }
    }

    @Test
    fun aTagPickedForANewTaskIsHandedBackAndCanBeDetached() {
        val koin = api.koin(api.newWorkspaceOwner("tia@example.test"))
        val propertyId = TagPropertyId.Custom(5)
        val repository = koin.get<CustomTagRepository>()
        val urgent = (api.call { repository.createTag(propertyId, TagRequest.create("Urgent")) } as Result.Success).data
        api.call { repository.createTag(propertyId, TagRequest.create("Later")) }

        // The tags to pick, listed as the screen's list shows them.
        val picker = koin.get<AvailableTagsViewModel> { parametersOf(propertyId, -1L, emptyList<Long>(), false) }
        picker.selection.attach(RecyclerView(RuntimeEnvironment.getApplication()), FastAdapter<DecoratedItem<*>>())
        assertEquals(ListState.LIST, api.call { picker.selection.loadState.first { it != ListState.LOADING } })
        picker.selection.selectedTagsFlow.value = setOf(urgent)
        val picked = handedBack { picker.sendTags() }
        assertEquals(propertyId, picked.propertyId)
        assertEquals(listOf("Urgent"), picked.attached.map(Tag::name))
        picker.destroy()

        // The task's attached tags, loaded by id; one detached.
        val attached = koin.get<AttachedTagsViewModel> { parametersOf(propertyId, -1L, listOf(urgent.id)) }
        assertEquals(listOf("Urgent"), api.call { attached.attachedTags.first { it.isNotEmpty() } }.map(Tag::name))
        val detached = handedBack { attached.detachTag(urgent).join() }
        assertEquals(listOf(urgent.id), detached.detached.map(Tag::id))
        assertEquals(emptyList<Tag>(), attached.attachedTags.value)
        attached.destroy()
    }
}
