/*
 * Seeds one task for the signed-in owner on the stub server through TaskRepository, then builds a
 * bare Robolectric activity, attaches a Conductor router to a FrameLayout and sets
 * TasksScreen(-1L, true) as its root. The screen loads asynchronously, so the main looper is
 * pumped with idle() before anything is read. The tab labels are read from the Compose semantics
 * tree, and the first tab's grouped list is read from the screen's own view model, reached by
 * reflection. The StubApi is stopped after each test.
 */
package app.tasks.screen

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.di4.StubApi
import app.task.errors.TaskRepository
import app.tasks.groups.TaskGroup
import app.tasks.model.TasksGroup
import com.belbero.model.task.Task
import ui.list.ListState
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.belbero.model.task.TaskRequest
import java.time.Duration
import kotlinx.coroutines.runBlocking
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

/**
 * The tasks tab (what MainScreen opens as TasksScreen(-1, true)): the toolbar, a tab per group and,
 * on the first tab, the signed-in user's open tasks from the server under their day.
 */
@RunWith(RobolectricTestRunner::class)
class TasksScreenTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /**
     * Each of the 10 rounds advances the paused main looper by 500 ms of clock, then sleeps 100 ms
     * of real time so work on other threads can post back. One call therefore covers 5 s of looper
     * time and about 1 s of wall time.
     */
    private fun idle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(100)
    }

    /**
     * Depth-first search that returns the first view implementing RootForTest, which is the
     * Compose host, or null when the tree has none.
     */
    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /**
     * A node's Text semantics as plain strings; a node with no text gives an empty list rather
     * than null.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    @Test
    fun tasksTabShowsMyOpenTasksFromTheServer() {
        val token = api.newWorkspaceOwner("tom@example.test")
        val koin = api.koin(token)
        // Tomorrow at 10:00 local time, so the task falls into tomorrow's day group.
        val tomorrow = LocalDate.now().plusDays(1).toDateTimeAtStartOfDay().plusHours(10)
        runBlocking {
            koin.get<TaskRepository>().create(TaskRequest(content = "Call the bank", dueAt = tomorrow, performerIds = listOf(token.id)))
        }

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // AppWatcher is installed with no watchers, and only when it is not installed yet, so a
        // later test in the same process does not install it twice.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        val screen = TasksScreen(-1L, true)
        router.setRoot(RouterTransaction.with(screen))

        idle()
        // With merging enabled, child texts are collected under the node they merge into. The !!
        // fails the test outright if no Compose host was found.
        val texts = composeRoot(container)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).flatMap { it.texts() }
        assertTrue(texts.toString(), texts.containsAll(listOf("Tasks", "Mine", "Created by me", "All", "Completed")))
        // The first tab's list holds the user's open task from the server, under its day.
        val viewModel = (screen.javaClass.getDeclaredField("viewModel\$delegate").apply { isAccessible = true }.get(screen) as Lazy<*>).value as TasksViewModel
        val mine = viewModel.groups.getValue(TasksGroup.MY_TASKS)
        // The load may still run on a busy machine: wait for it (half a minute at most).
        repeat(30) { if (mine.getStateFlow().value != ListState.LIST) idle() }
        // The loop above idles only while the state is not LIST. On a slow load this assertion
        // still fails after about 30 rounds.
        assertEquals(ListState.LIST, mine.getStateFlow().value)
        // replayCache.single() requires exactly one replayed emission. Empty day groups are
        // dropped, so only tomorrow's group with its one task is left to compare.
        assertEquals(listOf(TaskGroup.Day(tomorrow.toLocalDate()) to listOf("Call the bank")),
            mine.itemsFlow.replayCache.single().filter { it.tasks.isNotEmpty() }.map { it.type to it.tasks.map(Task::content) })
    }
}
