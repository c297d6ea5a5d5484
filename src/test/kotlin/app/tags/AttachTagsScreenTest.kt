/*
 * Builds a workspace on the stub server with a multi-select task property, a tag in it and a task,
 * then hosts a Conductor router in a Robolectric activity and opens the tag picker through
 * DeeplinkRegistry. UI steps are driven by idleUntil, which advances the main looper's clock and
 * also sleeps in real time so work off the main thread can post its results. rowShowing finds a
 * list row by its text. After saving, the server is polled until the task carries the tag and the
 * picker has closed.
 */
package app.tags

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import app.chat.model2.SelectableIdList
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.navigation.getTopController
import app.repository2.BootstrapRepository
import app.repository2.CustomTagRepository
import app.tags.available.AvailableTagsScreen
import app.task.errors.TaskRepository
import co.quateto.core.model.TagRequest
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.task.Task
import com.belbero.model.task.TaskRequest
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A tag attached to a task through the screens the task's tags field opens: the "tags" navigator
 * that tag.screen.tagModule registers opens AvailableTagsScreen for the field's SelectableIdList, the
 * tag of the stub server's property is ticked, and saving puts it on the task on the server.
 */
@RunWith(RobolectricTestRunner::class)
class AttachTagsScreenTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** The screen the tag picker is opened over. */
    class BlankScreen : Controller() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            FrameLayout(container.context)
    }

    /** Idles the main looper until [condition] holds, for at most about 30 seconds. */
    private fun idleUntil(condition: () -> Boolean): Boolean {
        // Each round advances the looper clock by 100 ms, checks the condition, then sleeps 100 ms
        // of real time so background requests can finish.
        for (i in 0 until 150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return true
            Thread.sleep(100)
        }
        // Returns false instead of throwing, so the caller's assertTrue reports the failure.
        return false
    }

    private fun rowShowing(container: View, text: String): View? {
        // Null while the list is not inflated yet, which lets idleUntil keep polling.
        val list = container.findViewById<RecyclerView>(app.R.id.list) ?: return null
        // Only the RecyclerView's current children are searched, so a row that is not laid out is
        // not found.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { row -> row.findViewById<TextView>(app.R.id.text)?.text?.toString() == text }
    }

    @Test
    fun tickedTagIsAttachedToTheTaskOnTheServer() {
        val token = api.newWorkspaceOwner("tags@example.test")
        val koin = api.koin(token)
        val client = koin.get<HttpClient>()
        // The admin's multi-select property of tasks, then the app learns it from bootstrap.
        val propertyId = api.call {
            client.post("custom_properties") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("name", "Labels"); put("data_type", "multi_select"); put("entity_type", "Task") })
            }.body<JsonObject>()["data"]!!.jsonObject["id"]!!.jsonPrimitive.long
        }
        api.call { koin.get<BootstrapRepository>().fetchBootstrap(true) }
        val tag = api.call {
            // Casting to Result.Success makes the test fail with a ClassCastException on any error
            // result.
            koin.get<CustomTagRepository>().createTag(TagPropertyId.Custom(propertyId), TagRequest(TagRequest.TagBody("Urgent")))
        } as Result.Success<Tag>
        val task = api.call { koin.get<TaskRepository>().create(TaskRequest(content = "Ship the release")) } as Result.Success<Task>

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Installed only when absent, because the watcher is process-wide. The empty watcher list
        // keeps it from watching anything.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        // The theme is set before any view is inflated, so the screens' themed attributes resolve.
        activity.setTheme(app.R.style.AppTheme)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        // With null saved state the router starts empty, and setRoot gives it the blank base
        // screen the picker is pushed over.
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(BlankScreen()))

        // The property id is passed as a string and the task's id as the entity id, with no tags
        // preselected.
        val deeplink = SelectableIdList(propertyId.toString(), task.data.id, emptyList())
        // The !! fails the test at once when no registered navigator matches this deeplink.
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        // The top controller is checked right after navigate, without idling.
        val screen = router.getTopController()
        assertTrue(screen is AvailableTagsScreen)

        // Rows appear only after the tags load from the server, so the row is waited for before
        // clicking.
        assertTrue(idleUntil { rowShowing(container, "Urgent") != null })
        rowShowing(container, "Urgent")!!.performClick()
        val save = container.findViewById<View>(app.R.id.fab)!!
        // The save button is waited for until visible after the tick, before it is clicked.
        assertTrue(idleUntil { save.visibility == View.VISIBLE })
        save.performClick()

        // Saved: the task on the server has the tag in the property, and the picker closed.
        assertTrue(idleUntil {
            // Each poll fetches the task afresh through the same client. The property must hold
            // exactly the one tag id.
            api.call { client.get("tasks/${task.data.id}").body<Task>() }.properties
                .any { it is PropertyValue.MultiSelect && it.id == propertyId && it.value == listOf(tag.data.id) }
        })
        // Waits for the picker to close so navigation has finished before teardown.
        assertTrue(idleUntil { router.getTopController() !is AvailableTagsScreen })
        // Popping to the root and idling detaches the picker before the stub server stops in
        // @After.
        router.popToRoot()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
