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
import app.navigation.getTopController
import app.task.errors.TaskRepository
import com.belbero.model.task.Task
import com.belbero.model.task.TaskRequest
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import datapoint.Result
import java.time.Duration
import leakcanary.AppWatcher
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tasks.screen.task.TaskScreen

/**
 * A task's link (…/tasks/{id}) as the app resolves it: the "task" navigator that TasksModule registers
 * opens the task screen, which shows the task from the stub server.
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(100)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun taskLinkOpensTheTaskScreenWithTheTask() {
        val token = api.newWorkspaceOwner("tina@example.test")
        val koin = api.koin(token)
        val dueAt = LocalDate.now().plusDays(1).toDateTimeAtStartOfDay().plusHours(10)
        val task = api.call {
            koin.get<TaskRepository>().create(TaskRequest(content = "Call the bank", dueAt = dueAt, performerIds = listOf(token.id)))
        } as Result.Success<Task>

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        activity.setTheme(app.R.style.AppTheme)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(BlankScreen()))

        val registry = koin.get<DeeplinkRegistry>()
        val uri = Uri.parse("http://127.0.0.1:8080/tasks/${task.data.id}")
        val deeplink = registry.findParser(uri)!!.parseDeeplink(uri)!!
        registry.findNavigator(deeplink)!!.navigate(router, deeplink, false)

        assertTrue(router.getTopController() is TaskScreen)
        // The task loads from the server: wait for its text (half a minute at most).
        repeat(60) { if (texts(container).none { it.contains("Call the bank") }) idle() }
        assertTrue(texts(container).toString(), texts(container).any { it.contains("Call the bank") })
        router.popToRoot()
        idle()
    }
}
