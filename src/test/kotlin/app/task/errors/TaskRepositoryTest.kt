/*
 * Checks TaskRepository against the stub server inside runBlocking. A created task appears in
 * findPending and in the server's task list, and editById replaces the content in both.
 */
package app.task.errors

import app.di4.StubApi
import com.belbero.model.task.TaskRequest
import datapoint.Result
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskRepositoryTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun createdTaskIsListedByTheServerAndAnEditReplacesTheCachedCopy() = runBlocking {
        val koin = api.koin(api.newWorkspaceOwner("tom@example.test"))
        val repository = koin.get<TaskRepository>()

        val created = (repository.create(TaskRequest(content = "Call the bank")) as Result.Success).value
        // Exactly the one created id must be pending, since the workspace is fresh.
        assertEquals(listOf(created.id), repository.findPending().map { it.id })

        val listed = (repository.tasks() as Result.Success).value.data
        assertEquals(listOf("Call the bank"), listed.map { it.content })

        // The edit must succeed before the pending copy and the server list are compared with the
        // new text.
        assertTrue(repository.editById(created.id, TaskRequest(content = "Call the bank at 10")) is Result.Success)
        assertEquals(listOf("Call the bank at 10"), repository.findPending().map { it.content })
        assertEquals(listOf("Call the bank at 10"), (repository.tasks() as Result.Success).value.data.map { it.content })
    }
}
