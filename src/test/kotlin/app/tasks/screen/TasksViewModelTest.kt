/*
 * Drives TasksViewModel(-1L) directly against the stub server, with no screen. Tasks are created
 * through the TaskRepository from StubApi's Koin, then the view model's per-group item flows are
 * awaited until they show the expected grouping. Its setChecked and updateDueAt actions are
 * checked by reading the task back over the app's HttpClient. Each test destroys its view model at
 * the end.
 */
package app.tasks.screen

import app.di4.StubApi
import app.task.errors.TaskRepository
import app.tasks.groups.TaskGroup
import app.tasks.model.TasksGroup
import com.belbero.model.task.Task
import com.belbero.model.task.TaskRequest
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TasksViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** The list's own changes: a task ticked off shows done, and a due date picked from the list is saved. */
    @Test
    fun aTaskTickedInTheListIsDoneAndANewDueDateIsSaved() {
        val koin = api.koin(api.newWorkspaceOwner("tara@example.test"))
        val repository = koin.get<TaskRepository>()
        // No due date is given here. If creation fails, the cast to Result.Success throws and
        // fails the test.
        val task = (api.call { repository.create(TaskRequest(content = "Book the room")) } as Result.Success).value
        val viewModel = TasksViewModel(-1L)
        val all = viewModel.groups.getValue(TasksGroup.ALL_TASKS).itemsFlow
        // Blocks until the ALL tab has listed the new task, so setChecked acts on a loaded list.
        api.call { all.first { groups -> groups.any { it.tasks.any { t -> t.id == task.id } } } }

        viewModel.setChecked(task.id, true)
        // Waits until the list's own copy shows doneAt set before the due date changes. The final
        // check then proves that the due-date update kept the done state.
        api.call { all.first { groups -> groups.any { it.tasks.any { t -> t.id == task.id && t.doneAt != null } } } }
        val dueAt = LocalDate.now().plusDays(2).toDateTimeAtStartOfDay().plusHours(9)
        viewModel.updateDueAt(task.id, dueAt)
        fun saved() = api.call { koin.get<HttpClient>().get("tasks/${task.id}").body<Task>() }
        // Polls the server up to 100 times, 100 ms apart (about 10 s). Values are compared as
        // millis, because Joda DateTime equality also compares zone and chronology.
        repeat(100) { if (saved().dueAt?.millis != dueAt.millis) Thread.sleep(100) }
        assertEquals(dueAt.millis, saved().dueAt?.millis)
        assertTrue(saved().doneAt != null)
        viewModel.destroy()
    }

    @Test
    fun tabsListTheServersTasksByGroup() = runBlocking {
        val koin = api.koin(api.newWorkspaceOwner("tina@example.test"))
        val repository = koin.get<TaskRepository>()
        val tomorrow = LocalDate.now().plusDays(1)
        repository.create(TaskRequest(content = "Call the bank", dueAt = tomorrow.toDateTimeAtStartOfDay().plusHours(10)))
        // The second task has no due date and is marked done right after it is created.
        val done = (repository.create(TaskRequest(content = "Send the report")) as Result.Success).value
        repository.editStateById(done.id, true)

        val viewModel = TasksViewModel(-1L)
        // Takes the first non-empty emission, waiting at most 10 s; withTimeout throws if nothing
        // arrives.
        val all = withTimeout(10_000) { viewModel.groups.getValue(TasksGroup.ALL_TASKS).itemsFlow.first { it.isNotEmpty() } }
        // The seven day groups stay, empty or not, while no search is open.
        assertEquals(7, all.count { it.type is TaskGroup.Day })
        // Only tomorrow's day group is non-empty: the done task does not appear under ALL.
        assertEquals(listOf(TaskGroup.Day(tomorrow) to listOf("Call the bank")),
            all.filter { it.tasks.isNotEmpty() }.map { it.type to it.tasks.map(Task::content) })
        val completed = withTimeout(10_000) { viewModel.groups.getValue(TasksGroup.COMPLETED).itemsFlow.first { it.isNotEmpty() } }
        // The completed tab has a single group, Other, holding the done task that has no due date.
        assertEquals(listOf(TaskGroup.Other to listOf("Send the report")), completed.map { it.type to it.tasks.map(Task::content) })
        viewModel.destroy()
    }
}
