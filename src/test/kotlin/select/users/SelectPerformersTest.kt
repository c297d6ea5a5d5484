package select.users

import actions2.ResetAction
import app.di4.StubApi
import app.repository2.CompanyRepository
import app.task.errors.TaskRepository
import com.belbero.model.user.select.SelectableUser
import com.belbero.model.user.select.SelectionParameters
import com.belbero.tasks.item.TaskContentFieldItem
import com.belbero.tasks.item.TaskPerformersItem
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
import task.args.TaskCreateArgs
import task.args.TaskCreateViewModel

/**
 * A new task's performers chosen in the user picker (its view model as the app's select-users
 * module gives it, with the parameters the task editor opens it with): the editor waits for the
 * picker's result, and the task is saved on the stub server with the chosen employee.
 */
@RunWith(RobolectricTestRunner::class)
class SelectPerformersTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun anEmployeeChosenInThePickerBecomesThePerformerOfTheNewTask() {
        val token = api.newWorkspaceOwner("pia@example.test")
        val koin = api.koin(token)
        api.buyLicences(token)
        val bob = (api.call { koin.get<CompanyRepository>().inviteEmployee("bob@example.test") } as Result.Success).data

        val editor = koin.get<TaskCreateViewModel> { parametersOf(TaskCreateArgs()) }
        val fields = api.call { editor.fieldItems.first { it.isNotEmpty() } }
        fields.filterIsInstance<TaskContentFieldItem>().single().content.value = "Bring the keys"
        val performers = fields.filterIsInstance<TaskPerformersItem>().single()

        // What the editor's performers row does: wait for the picker's result, open the picker.
        editor.awaitUsersSelection()
        val picker = koin.get<SelectUsersViewModel> {
            parametersOf(SelectionParameters.CreateTask(performers.users.value.map { it.id }, null))
        }
        val listed = api.call { picker.childJob.itemsFlow.first { it.size == 2 } }
        val bobRow = listed.single { it is SelectableUser.User && it.user.id == bob.id }
        // The current performer (the owner) comes preselected; Bob is added.
        api.call { picker.selectedUsers.first { it.size == 1 } }
        picker.setUserSelected(bobRow, true)
        picker.onContinue()

        val chosen = api.call { performers.users.first { users -> users.any { it.id == bob.id } } }
        assertEquals(setOf(token.id, bob.id), chosen.map { it.id }.toSet())
        picker.destroy()

        val action = api.call {
            coroutineScope {
                val reset = async(start = CoroutineStart.UNDISPATCHED) { editor.actionMarkers.first() }
                editor.createTask()
                reset.await()
            }
        }
        assertEquals(ResetAction, action)
        editor.destroy()

        val task = (api.call { koin.get<TaskRepository>().tasks() } as Result.Success).data.data.single()
        assertEquals("Bring the keys", task.content)
        assertEquals(setOf(token.id, bob.id), task.performers.map { it.id }.toSet())
    }
}
