package app.company.employees

import app.di4.StubApi
import app.store.ProfileStore
import app.config.Config
import app.repository2.CompanyRepository
import datapoint.Result
import employee.filter.AccountStatus
import employee.ui.EmployeeNavigation
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.callWhileLooping
import testing.LaunchedApp
import app.model.ItemCategory

/** The employees tab's list (GET employees/search) with its status filter, suspend, resume and delete. */
@RunWith(RobolectricTestRunner::class)
class CompanyEmployeesTest {
    private val stub = StubApi()
    private var viewModel: CompanyEmployeesViewModel? = null
    private var app: LaunchedApp? = null

    /** Runs [block] off the main thread while the main looper keeps running (a minute at most). */
    private fun <T> call(block: suspend () -> T): T = stub.scope.callWhileLooping { withTimeout(60_000) { block() } }

    @After
    fun tearDown() {
        app?.close()
        viewModel?.destroy()
        stub.scope.cancel()
        stub.stop()
    }

    private fun CompanyEmployeesViewModel.names(count: Int): List<String> =
        call { uiState.first { it.employees.size == count && !it.loading } }.employees.map { it.fullName }

    @Test
    fun anOwnerMayReadAndUpdateTheEmployeesAndTheAddButtonShowsOnceTheProfileLoads() {
        val token = stub.newWorkspaceOwner("olga@example.test")
        val koin = stub.koin(token)
        call { Config.awaitUpdate() }
        assertTrue(Config.hasFeature("employees_read") && Config.hasFeature("employees_update"))

        // A cold start: the screen's model is made before the profile has loaded.
        val model = koin.get<CompanyEmployeesViewModel>().also { viewModel = it }
        call { koin.get<ProfileStore>().replaceData(stub.profile(token)) }
        call { model.uiState.first { it.canAddNew } }
    }

    @Test
    fun theListShowsActiveEmployeesAndTheStatusFilterAddsTheInvitedOnes() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val koin = stub.koin(token)
        stub.buyLicences(token)
        val invited = call { koin.get<CompanyRepository>().inviteEmployee("bob@example.test") }
        assertTrue(invited is Result.Success)

        // The employees tab's view model as the app's employees module (registered in StartupApplication) gives it.
        val model = koin.get<CompanyEmployeesViewModel>().also { viewModel = it }
        // Only active accounts are asked for at first, so the invited one is not listed.
        assertEquals(1, model.names(1).size)

        model.addStatus(AccountStatus.Invited)
        assertEquals(2, model.names(2).size)
        assertTrue(model.uiState.value.employees.any { it.email == "bob@example.test" })
    }

    @Test
    fun aSuspendedEmployeeLeavesAListFilteredWithoutSuspendedResumingNeedsALicenceAndDeletingRemovesThem() {
        val token = stub.newWorkspaceOwner("cid@example.test")
        val koin = stub.koin(token)
        stub.buyLicences(token)
        call { koin.get<CompanyRepository>().inviteEmployee("dan@example.test") }

        val model = CompanyEmployeesViewModel().also { viewModel = it }
        model.addStatus(AccountStatus.Invited)
        model.names(2)
        val dan = model.uiState.value.employees.first { it.email == "dan@example.test" }

        val actions = stub.scope.async { model.uiActionFlow.first() }
        model.suspendEmployee(dan)
        assertEquals(1, model.names(1).size)

        // The workspace has no free licence (billing/account), so the resume stops at the check.
        model.resumeEmployee(dan)
        assertEquals(EmployeeNavigation.NavigateToNoLicenses, call { actions.await() })

        // Listed again under the suspended filter, the employee is deleted from the workspace.
        model.addStatus(AccountStatus.Suspended)
        model.names(2)
        model.kickEmployee(dan)
        assertEquals(1, model.names(1).size)
        assertTrue(stub.server.withState { it.users.getValue(dan.id).deleted })
    }

    /** The Employees tab's search: "zzq" finds nobody, ✕ empties the field, and "Nick" typed next finds Nick. */
    @Test
    fun theSearchsClearEmptiesTheFieldForTheNextSearch() {
        val owner = stub.newWorkspaceOwner("ida@example.test")
        stub.put(owner, "profile", """{"user":{"name":"Ida"}}""")
        stub.put(stub.newColleague(owner, "nick@example.test"), "profile", """{"user":{"name":"Nick"}}""")
        val app = LaunchedApp(stub, owner).also { this.app = it }
        app.tap(ItemCategory.EMPLOYEES.id)
        app.waitFor { "nick" in app.texts() }
        // The title's first icon, the search (the filter is beside it).
        app.tapIconBeside("Employees")
        app.type("zzq")
        app.waitFor("nobody found") { "nick" !in app.texts() }
        // The ✕, the top bar's rightmost icon while searching.
        app.tapToolbarIcon()
        app.waitFor("an empty field") { "zzq" !in app.texts() && "nick" in app.texts() }
        app.type("Nick")
        app.waitFor("Nick found alone") { "zzqNick" !in app.texts() && "nick" in app.texts() && "ida" !in app.texts() }
    }
}
