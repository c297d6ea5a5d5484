package transferowner

import app.di4.StubApi
import app.repository2.CompanyRepository
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/** Handing the company over: the owner confirms the transfer to a colleague, who then owns it. */
@RunWith(RobolectricTestRunner::class)
class TransferOwnershipTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun theColleagueOwnsTheCompanyAfterTheTransfer() {
        val token = stub.newWorkspaceOwner("olga@example.test")
        val koin = stub.koin(token)
        stub.buyLicences(token)
        stub.call { koin.get<CompanyRepository>().inviteEmployees(listOf("pete@example.test")) }
        val colleague = stub.server.withState { state -> state.users.values.single { it.user.email == "pete@example.test" }.user }

        // As TransferOwnershipScreen asks for it (the employees module), with the colleague's id.
        val transfer = koin.get<TransferOwnershipViewModel> { parametersOf(colleague.id) }
        stub.call { transfer.transfer().join() }
        val companyId = colleague.companyId!!
        assertEquals(colleague.id, stub.server.withState { it.companies.getValue(companyId).company.ownerId })
        transfer.destroy()
    }
}
