package app.tasks

import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.R
import app.di4.StubApi
import app.model.ItemCategory
import app.models.ScheduledMessage
import app.navigation.DeeplinkRegistry
import app.task.errors.TaskRepository
import app.tasks.screen.TasksScreen
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.task.Task
import com.belbero.model.task.TaskRequest
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.RobolectricTestRunner
import tasks.screen.task.TaskScreen
import testing.LaunchedApp

/** The tasks tab from the launcher, with a stored session: its lists, the task card and the new-task editor. */
@RunWith(RobolectricTestRunner::class)
class TasksFromLauncherTest {

    private val api = StubApi()
    private var launcher: LaunchedApp? = null
    private lateinit var owner: IdToken
    private lateinit var koin: Koin

    @After
    fun stop() {
        launcher?.close()
        api.stop()
    }

    private fun signIn(email: String, name: String) {
        owner = api.newWorkspaceOwner(email)
        api.put(owner, "profile", """{"user":{"name":"$name"}}""")  // a user without a name is sent to set it up first
        koin = api.koin(owner)
    }

    private fun newTask(content: String, chatId: Long? = null): Task = (api.call {
        koin.get<TaskRepository>().create(TaskRequest(content = content, dueAt = LocalDate.now().plusDays(1).toDateTimeAtStartOfDay().plusHours(10),
            performerIds = listOf(owner.id), chatId = chatId))
    } as Result.Success<Task>).data

    private fun serverTask(id: Long) = api.call { koin.get<HttpClient>().get("tasks/$id").body<Task>() }

    private fun openTasksTab(): LaunchedApp = LaunchedApp().also { app ->
        launcher = app
        app.tap(ItemCategory.TASKS.id)
        // Its screen takes taps once its change has ended.
        app.waitFor("the tasks tab") { app.screens().any { it is TasksScreen && !it.pushed } }
    }

    /** "Mine" lists the user's task on first open; the new task's "Add performers" lists the colleague. */
    @Test
    fun mineListsMyTasksOnFirstOpenAndAddPerformersListsTheColleague() {
        signIn("olga@example.test", "Olga")
        val boris = api.newColleague(owner, "boris@example.test")
        api.put(boris, "profile", """{"user":{"name":"Boris"}}""")
        newTask("Call the bank")
        val app = openTasksTab()
        app.waitFor("my task under Mine") { "Call the bank" in app.texts() }

        app.tapWhere { it.size.width == it.size.height && it.size.width >= 52 && it.config.getOrNull(SemanticsProperties.Text) == null }  // the round add button
        app.tap("Add performers")
        app.waitFor("the colleague") { "Boris" in app.texts() }
    }

    /** A done task is listed under "Completed" with who did it and when (dd.MM.yy). */
    @Test
    fun completedListShowsADoneTaskWithItsDate() {
        signIn("dora@example.test", "Dora")
        val task = newTask("Send the report")
        api.call { koin.get<TaskRepository>().editStateById(task.id, true) }
        val app = openTasksTab()
        app.tap("Completed")
        val doneAt = serverTask(task.id).doneAt!!.toString("dd.MM.yy в HH:mm")
        app.waitFor("the done task with its date") { "Dora, $doneAt" in app.texts() && "Send the report" in app.texts() }
    }

    /** The title edited on the task's card is saved when the card is left. */
    @Test
    fun anEditedTitleIsSaved() {
        signIn("tess@example.test", "Tess")
        val task = newTask("Order badges")
        val app = openTasksTab()
        app.tap("Order badges")
        app.waitFor("the task's card") { app.router.backstack.last().controller is TaskScreen }
        val card = app.router.backstack.last().controller
        app.waitFor("the title field") { card.view?.findEditText("Order badges") != null }
        card.view!!.findEditText("Order badges")!!.setText("Order new badges and lanyards")
        (app.activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        app.waitFor("the new title on the server") { serverTask(task.id).content == "Order new badges and lanyards" }
    }

    /** A task made from a message in a discussion (ChatScreen's "Create task") opens with its link and is saved. */
    @Test
    fun aTaskMadeFromAMessageOpensAndSaves() {
        signIn("mia@example.test", "Mia")
        val chat = api.newChat(owner, "General")
        val app = openTasksTab()
        val deeplink = ScheduledMessage(chatId = chat.id, content = "Book the hall")
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(app.router, deeplink, false)
        app.waitFor("the linked discussion") { "General" in app.texts() && "Book the hall" in app.texts() }
        app.tap("Save")
        app.waitFor("the task on the server") {
            api.server.withState { state -> state.tasks.size } == 1
        }
        val created = (api.call { koin.get<TaskRepository>().tasks() } as Result.Success).data.data.single()
        assertEquals(chat.id to "Book the hall", created.chatId to created.content)
        // Its card, opened by its link, names the chat in its link field.
        val link = android.net.Uri.parse("http://127.0.0.1:8080/tasks/${created.id}")
        val card = koin.get<DeeplinkRegistry>().findParser(link)!!.parseDeeplink(link)!!
        koin.get<DeeplinkRegistry>().findNavigator(card)!!.navigate(app.router, card, false)
        app.waitFor("the link's chat on the card") { (app.router.backstack.last().controller as? TaskScreen)?.pushed == false && "General" in app.texts() }
    }

    /** A saved task's tags edited on its card (its Add, a tag ticked, Save) are on the server's task and the card. */
    @Test
    fun aSavedTasksTagsAreEditedFromItsCard() {
        signIn("uma@example.test", "Uma")
        // The admin's tags property of tasks and its tag (as the web settings make them), and the user's task from another device.
        fun id(answer: String) = Json.parseToJsonElement(answer).jsonObject.let { it["data"]?.jsonObject ?: it }["id"]!!.jsonPrimitive.long
        val labels = id(api.post(owner, "custom_properties", """{"name":"Labels","data_type":"multi_select","entity_type":"Task"}"""))
        val urgent = id(api.post(owner, "custom_properties/$labels/custom_tags", """{"name":"Urgent","color":"red"}"""))
        val dueAt = LocalDate.now().plusDays(1).toDateTimeAtStartOfDay().plusHours(10)
        val task = id(api.post(owner, "tasks", """{"task":{"content":"Print flyers","due_at":"$dueAt","performer_ids":[${owner.id}]}}"""))
        val app = openTasksTab()
        app.tap("Print flyers")
        app.waitFor("the task's card") { (app.top as? TaskScreen)?.pushed == false && "Labels" in app.texts() }
        app.tap("Add")
        app.tap("Urgent")
        app.tap(R.id.fab)
        app.waitFor("the tag on the card") { app.top is TaskScreen && "Urgent" in app.texts() }
        app.waitFor("the tag on the server's task") {
            serverTask(task).properties.any { it is com.belbero.model.properties.PropertyValue.MultiSelect && it.id == labels && it.value == listOf(urgent) }
        }
    }

    /** On a task's card, Add → a tag search with no match shows "Nothing found" and no earlier tags. */
    @Test
    fun aTagSearchWithNoMatchShowsNothingFound() {
        signIn("uma@example.test", "Uma")
        fun id(answer: String) = Json.parseToJsonElement(answer).jsonObject.let { it["data"]?.jsonObject ?: it }["id"]!!.jsonPrimitive.long
        val labels = id(api.post(owner, "custom_properties", """{"name":"Labels","data_type":"multi_select","entity_type":"Task"}"""))
        api.post(owner, "custom_properties/$labels/custom_tags", """{"name":"Backlog","color":"blue"}""")
        api.post(owner, "custom_properties/$labels/custom_tags", """{"name":"Urgent","color":"red"}""")
        newTask("Print flyers")
        val app = openTasksTab()
        app.tap("Print flyers")
        app.waitFor("the task's card") { (app.top as? TaskScreen)?.pushed == false && "Labels" in app.texts() }
        app.tap("Add")
        app.waitFor("the tags") { "Urgent" in app.texts() }
        app.tap(R.id.search)
        app.type("Zebra")
        app.waitFor("nothing found") { "Nothing found" in app.texts() && "Urgent" !in app.texts() && "Backlog" !in app.texts() }
    }

    private fun android.view.View.findEditText(text: String): EditText? = when {
        this is EditText && this.text.toString() == text -> this
        this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findEditText(text) }
        else -> null
    }
}
