/*
 * Opens app links over a blank Conductor screen in a Robolectric activity and checks which
 * controller each one leads to. open builds the activity and router, then runs the URI through
 * DeeplinkRegistry's parser and navigator. idle and texts let each test poll the view tree while
 * data loads from the stub server. Every test ends by popping or resetting the router and idling,
 * so its screens detach before the server stops.
 */
package app.tasks

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.main.MainScreen
import app.navigation.getTopController
import app.phone.endOfDay
import app.task.errors.TaskRepository
import app.tasks.screen.TasksScreen
import com.belbero.model.task.Task
import com.belbero.model.task.TaskRequest
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.belbero.tasks.item.TaskDueAtFieldItem
import com.bluelinelabs.conductor.RouterTransaction
import datapoint.Result
import java.time.Duration
import kotlinx.coroutines.flow.first
import leakcanary.AppWatcher
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import task.args.TaskCreateScreen
import task.args.TaskCreateViewModel
import tasks.screen.task.TaskScreen

/**
 * The task links as the app resolves them: …/tasks/{id} through the "task" navigator that TasksModule
 * registers opens the task screen, which shows the task from the stub server; …/tasks opens the tasks
 * tab, …/tasks/new the new-task editor.
 */
@RunWith(RobolectricTestRunner::class)
class TaskLinkTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** The screen the link is opened over. */
    class BlankScreen : Controller() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            FrameLayout(container.context)
    }

    private fun idle() {
        // Each call moves the looper clock by half a second and sleeps 100 ms of real time for
        // requests off the main thread. Sixty calls thus cover about 30 seconds of clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(100)
    }

    /**
     * Collects every TextView's text depth-first. Visibility is not checked, so hidden texts count
     * too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens [path] of the app's links as the app does (the registry's parser, then its navigator) over a blank screen. */
    private fun open(koin: org.koin.core.Koin, path: String): Pair<Router, FrameLayout> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Installed only when absent because the watcher is process-wide, and no watchers are
        // enabled.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        activity.setTheme(app.R.style.AppTheme)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(BlankScreen()))

        val registry = koin.get<DeeplinkRegistry>()
        val uri = Uri.parse("http://127.0.0.1:8080/$path")
        // Either !! fails the test at once, when no parser accepts the URI or the parser yields no
        // deeplink.
        val deeplink = registry.findParser(uri)!!.parseDeeplink(uri)!!
        registry.findNavigator(deeplink)!!.navigate(router, deeplink, false)
        // Callers read the top controller right after this returns, without idling.
        return router to container
    }

    @Test
    fun taskLinkOpensTheTaskScreenWithTheTask() {
        val token = api.newWorkspaceOwner("tina@example.test")
        val koin = api.koin(token)
        // Tomorrow at 10:00 in the default time zone, with the owner as performer.
        val dueAt = LocalDate.now().plusDays(1).toDateTimeAtStartOfDay().plusHours(10)
        val task = api.call {
            koin.get<TaskRepository>().create(TaskRequest(content = "Call the bank", dueAt = dueAt, performerIds = listOf(token.id)))
        } as Result.Success<Task>

        val (router, container) = open(koin, "tasks/${task.data.id}")

        assertTrue(router.getTopController() is TaskScreen)
        // The task loads from the server: wait for its text (half a minute at most).
        repeat(60) { if (texts(container).none { it.contains("Call the bank") }) idle() }
        assertTrue(texts(container).toString(), texts(container).any { it.contains("Call the bank") })
        router.popToRoot()
        idle()
    }

    /** …/tasks opens the main screen on its tasks tab. */
    @Test
    fun tasksLinkOpensTheTasksTab() {
        val token = api.newWorkspaceOwner("tara@example.test")
        val (router, _) = open(api.koin(token), "tasks")

        // The cast fails the test when the link opens anything other than MainScreen.
        val main = router.getTopController() as MainScreen
        // The tabs live in MainScreen's child routers, so the search spans all their backstacks.
        fun tabs() = main.childRouters.flatMap { child -> child.backstack.map { it.controller } }
        repeat(60) { if (tabs().none { it is TasksScreen }) idle() }
        assertTrue(tabs().toString(), tabs().any { it is TasksScreen })
        // setRoot replaces MainScreen with a blank one, so its tabs detach before the server
        // stops.
        router.setRoot(RouterTransaction.with(BlankScreen()))
        idle()
    }

    /** …/tasks/new?task_due_at= opens the new-task editor with that day's end as the due date. */
    @Test
    fun newTaskLinkOpensTheEditorOnItsDay() {
        val token = api.newWorkspaceOwner("tove@example.test")
        val day = LocalDate.now().plusDays(3)
        // Joda's LocalDate prints in the ISO yyyy-MM-dd form, which is what the query parameter
        // carries.
        val (router, _) = open(api.koin(token), "tasks/new?task_due_at=$day")

        val screen = router.getTopController() as TaskCreateScreen
        // The view model is read by reflection from the Kotlin delegate's backing field
        // viewModel$delegate. Reading value creates it if the screen has not done so yet.
        val editor = (TaskCreateScreen::class.java.getDeclaredField("viewModel\$delegate").apply { isAccessible = true }
            .get(screen) as Lazy<*>).value as TaskCreateViewModel
        // Waits for the first non-empty list of fields, skipping empty emissions.
        val fields = api.call { editor.fieldItems.first { it.isNotEmpty() } }
        // There must be exactly one due-date field. Its value must equal the end of the link's
        // day, taken with the app's endOfDay from that day's start.
        assertEquals(day.toDateTimeAtStartOfDay().endOfDay().millis, fields.filterIsInstance<TaskDueAtFieldItem>().single().dueAt.value?.millis)
        router.popToRoot()
        idle()
    }
}
