/*
 * Creates a string custom property of tasks as the workspace owner through the Koin HttpClient,
 * refreshes bootstrap, and creates a task through TaskRepository. A TaskViewModel for that task
 * supplies fieldItems, and the test picks the SimpleFieldItem whose property has the new id. It
 * sets and commits "1200", then polls the server's copy of the task until that property reads
 * back. Finally, deleteTask's first emission must be EmptyAction, and the stub server's state must
 * hold no task with that id.
 */
package tasks.screen.task

import actions2.EmptyAction
import android.os.Looper
import app.di4.StubApi
import app.repository2.BootstrapRepository
import app.task.errors.TaskRepository
import co.quateto.fields.properties.item.SimpleFieldItem
import com.belbero.model.task.Task
import com.belbero.model.task.TaskRequest
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A task's card (TaskViewModel, as TaskScreen uses it): a custom property of tasks edited on the
 * card is saved on the stub server, and deleting the task removes it there.
 */
@RunWith(RobolectricTestRunner::class)
class TaskViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aCustomFieldEditedOnTheCardIsSavedAndDeleteRemovesTheTask() {
        val koin = api.koin(api.newWorkspaceOwner("toby@example.test"))
        val client = koin.get<HttpClient>()
        // The admin's text property of tasks, then the app learns it from bootstrap.
        val propertyId = api.call {
            // The new property's id is taken from data.id in the response; a missing key fails the
            // test through !!.
            client.post("custom_properties") {
                contentType(ContentType.Application.Json)
                setBody("""{"name":"Budget","data_type":"string","entity_type":"Task"}""")
            }.body<JsonObject>()["data"]!!.jsonObject["id"]!!.jsonPrimitive.long
        }
        api.call { koin.get<BootstrapRepository>().fetchBootstrap(true) }
        // The cast throws if create returned anything other than a Success.
        val task = (api.call { koin.get<TaskRepository>().create(TaskRequest(content = "Order chairs")) } as Result.Success<Task>).data

        val card = koin.get<TaskViewModel> { parametersOf(task.id) }
        val field = api.call { card.fieldItems.first { it.isNotEmpty() } }
            .filterIsInstance<SimpleFieldItem>().single { it.property.id == propertyId }
        // Runs the main-thread work queued while the card loaded, before the field is edited.
        shadowOf(Looper.getMainLooper()).idle()
        field.text.value = "1200"
        field.commit(null)
        fun budget() = api.call { client.get("tasks/${task.id}").body<Task>() }.properties.firstOrNull { it.id == propertyId }?.valueToString()
        // Up to 100 GETs 100 ms apart, about 10 s at most; once the value reads 1200, the
        // remaining rounds only re-read without sleeping.
        repeat(100) { if (budget() != "1200") Thread.sleep(100) }
        assertEquals("1200", budget())

        assertEquals(EmptyAction, api.call { card.deleteTask().first() })
        // Checks the server's state directly rather than through the API.
        assertNull(api.server.withState { it.tasks[task.id] })
        card.destroy()
    }
}
