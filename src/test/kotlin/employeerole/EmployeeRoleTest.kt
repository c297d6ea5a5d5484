/*
 * Exercises changing an employee's role against the stub server in two ways: directly through
 * EmployeeRoleViewModel and CompanyEmployeesViewModel, and by tapping through a launched app's
 * employees tab. A third test checks that a colleague's profile update leaves the owner's own role
 * unchanged. View models are gathered in a list so that tear-down destroys them, and suspending
 * work runs through call.
 */
package employeerole

import actions2.EmptyAction
import actions2.ToastAction
import app.company.employees.CompanyEmployeesViewModel
import app.di4.StubApi
import app.repository2.CompanyRepository
import com.belbero.model.user.Role
import datapoint.Result
import employee.filter.AccountStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.callWhileLooping
import testing.LaunchedApp
import app.main.MainScreen
import app.model.ItemCategory
import app.store.ProfileStore
import org.koin.core.context.GlobalContext

/** Changing an employee's role (PUT panel/employees/{id}); the employees list takes the new role. */
@RunWith(RobolectricTestRunner::class)
class EmployeeRoleTest {
    private val stub = StubApi()
    private val models = mutableListOf<app.navigation.BaseViewModel>()
    private var app: LaunchedApp? = null

    /**
     * Runs the block in the stub's scope under a one-minute timeout, so a flow that never matches
     * fails the test instead of hanging it.
     */
    private fun <T> call(block: suspend () -> T): T = stub.scope.callWhileLooping { withTimeout(60_000) { block() } }

    @After
    fun tearDown() {
        app?.close()
        models.forEach { it.destroy() }
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun aSavedRoleReachesTheServerAndTheEmployeesList() {
        val token = stub.newWorkspaceOwner("gus@example.test")
        val koin = stub.koin(token)
        stub.buyLicences(token)
        val hal = (call { koin.get<CompanyRepository>().inviteEmployee("hal@example.test") } as Result.Success).value

        val list = CompanyEmployeesViewModel().also { models += it }
        // Hal has only been invited, so invited accounts are added to the list's filter before
        // waiting for his row.
        list.addStatus(AccountStatus.Invited)
        call { list.uiState.first { state -> state.employees.any { it.id == hal.id } } }

        val role = EmployeeRoleViewModel(hal.id).also { models += it }
        // A newly invited employee loads as USER; save stays disabled until ADMIN is selected.
        assertEquals(Role.USER, call { role.selectedRole.first { it != null } })
        assertEquals(false, call { role.saveEnabled.first() })
        role.selectedRole.value = Role.ADMIN
        assertEquals(true, call { role.saveEnabled.first() })

        // The collector starts before getPushed is called, so both expected events, a toast and
        // then EmptyAction, are collected.
        val events = stub.scope.async { role.events.take(2).toList() }
        role.getPushed()
        val actions = call { events.await() }
        assertTrue(actions[0] is ToastAction)
        assertEquals(EmptyAction, actions[1])

        // The role screen's result reaches the list, whose row for the employee takes the new role.
        val row = call { list.uiState.first { state -> state.employees.any { it.id == hal.id && it.role == Role.ADMIN } } }
        assertTrue(row.employees.isNotEmpty())
    }

    @Test
    fun anOwnerChangesAnEmployeesRoleFromTheEmployeesTab() {
        val owner = stub.newWorkspaceOwner("ida@example.test")
        stub.put(owner, "profile", """{"user":{"name":"Ida"}}""")
        val kit = stub.newColleague(owner, "kit@example.test")
        stub.put(kit, "profile", """{"user":{"name":"Kit"}}""")
        val app = LaunchedApp(stub, owner).also { this.app = it }

        // The bottom bar's Employees tab (its label shows only when selected), Kit's row's actions, Access.
        app.tap(ItemCategory.EMPLOYEES.id)
        app.tapIconBeside("Kit")
        app.tap("Access")
        app.waitFor { app.top is EmployeeRoleScreen && "Administrator" in app.texts() }
        app.tap("Administrator")
        app.tap("Save")
        // Saving returns to the main screen; the new role is then checked in the server's state.
        app.waitFor { app.top is MainScreen }
        assertEquals(Role.ADMIN, stub.server.withState { it.users.getValue(kit.id).user.companyRole })
    }

    /** A colleague's own profile change reaches the owner's app as that colleague's user update; the owner's own role stays. */
    @Test
    fun aColleaguesProfileChangeLeavesTheOwnersRole() {
        val owner = stub.newWorkspaceOwner("ida@example.test")
        stub.put(owner, "profile", """{"user":{"name":"Ida"}}""")
        val kit = stub.newColleague(owner, "kit@example.test")
        val app = LaunchedApp(stub, owner).also { this.app = it }
        // The profile store is taken from Koin's global context rather than from a stub.koin
        // graph.
        val profile = GlobalContext.get().get<ProfileStore>().stateFlow
        // Waiting for the owner's profile first means the later role check reads the loaded
        // profile, not an initial value.
        app.waitFor("the owner's profile") { profile.value.id == owner.id }
        app.tap(ItemCategory.EMPLOYEES.id)
        // Kit's profile is changed only after the owner's app shows the employees tab, so it
        // reaches the app as an update.
        stub.put(kit, "profile", """{"user":{"name":"Kit"}}""")
        app.waitFor("Kit's new name in the employees tab") { app.texts().any { it.trim() == "Kit" } }
        // Half a second of idling gives any role change triggered by the update time to land
        // before the assertion.
        app.idle(500)
        // The owner of a new workspace is expected to keep the ADMIN role.
        assertEquals(Role.ADMIN, profile.value.role)
    }
}
