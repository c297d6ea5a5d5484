/*
 * Builds a TagViewModel for custom property 7 with tag id -1 from a signed-in StubApi Koin, waits
 * for its first non-empty items, and types a name into its single SimpleFieldItem. It then listens
 * to ScreenResults and to the editor's events before calling createTag. The test checks that the
 * TagsUpdateEvent names the property and the new tag, and that the editor emitted EmptyAction.
 */
package tag.screen

import actions2.EmptyAction
import app.di4.StubApi
import app.results.ScreenResults
import co.quateto.core.model.TagsUpdateEvent
import co.quateto.fields.properties.item.SimpleFieldItem
import com.belbero.model.tag.TagPropertyId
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

/**
 * A new tag of a custom property (TagScreen with id -1): its name typed in the editor, created on
 * the stub server, handed to the waiting tag fields and the editor closed.
 */
@RunWith(RobolectricTestRunner::class)
class TagViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun newTagIsCreatedOnTheServerAndHandedBack() {
        val koin = api.koin(api.newWorkspaceOwner("tag@example.test"))
        val propertyId = TagPropertyId.Custom(7)
        val editor = koin.get<TagViewModel> { parametersOf(propertyId, -1L, null) }
        val items = api.call { editor.items.first { it.isNotEmpty() } }
        items.filterIsInstance<SimpleFieldItem>().single().text.value = "Urgent"

        val (event, action) = api.call {
            coroutineScope {
                // UNDISPATCHED starts both collectors at once, before createTag runs, so that
                // first sees whatever createTag emits.
                val event = async(start = CoroutineStart.UNDISPATCHED) { ScreenResults.results.first { it is TagsUpdateEvent } as TagsUpdateEvent }
                val action = async(start = CoroutineStart.UNDISPATCHED) { editor.events.first() }
                editor.createTag()
                event.await() to action.await()
            }
        }
        assertEquals(EmptyAction, action)
        assertEquals(propertyId, event.propertyId)
        assertEquals(listOf("Urgent"), event.added.map { it.name })
        editor.destroy()
    }
}
