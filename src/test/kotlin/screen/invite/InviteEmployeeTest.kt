/*
 * Runs InviteEmployeeViewModel against the stub server's Koin graph, collecting each
 * inviteEmployee flow into a list off the main thread with a one-minute limit. An invalid email
 * must emit nothing and set emailError. A valid one, after licences are bought, must emit a
 * snackbar first and EmptyAction last while ScreenResults delivers the invited user.
 */
package screen.invite

import actions2.EmptyAction
import actions2.SnackbarAction
import app.di4.StubApi
import app.results.ScreenResults
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.callWhileLooping

/** The invite-employee screen's job: an admin invites an email, which becomes an invited employee. */
@RunWith(RobolectricTestRunner::class)
class InviteEmployeeTest {
    private val stub = StubApi()
    private var viewModel: InviteEmployeeViewModel? = null

    /**
     * callWhileLooping runs the block on the stub's scope, and every call here is limited to 60 s.
     */
    private fun <T> call(block: suspend () -> T): T = stub.scope.callWhileLooping { withTimeout(60_000) { block() } }

    @After
    fun tearDown() {
        viewModel?.destroy()
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun anInvitedEmailReachesTheServerAndTheScreenCloses() {
        val token = stub.newWorkspaceOwner("eve@example.test")
        stub.koin(token)
        val model = InviteEmployeeViewModel().also { viewModel = it }

        // An address that is no email fails validation and sends nothing.
        model.email.value = "not an email"
        assertEquals(emptyList<Any>(), call { model.inviteEmployee().toList() })
        assertTrue(model.emailError.value != null)

        // Started undispatched so it is subscribed to ScreenResults before the invite can emit;
        // filterIsInstance skips results of other types.
        val delivered = stub.scope.async(start = CoroutineStart.UNDISPATCHED) { ScreenResults.results.filterIsInstance<UserResult>().first() }
        // Licences are bought only now, after the invalid attempt.
        stub.buyLicences(token)
        model.email.value = "fay@example.test"
        val actions = call { model.inviteEmployee().toList() }
        assertTrue(actions.first() is SnackbarAction)
        assertEquals(EmptyAction, actions.last())
        val invited = call { delivered.await() }.user
        assertEquals("fay@example.test", invited.email)
        assertTrue(invited.isInvited())

        // The share link carries the workspace's invite token; the screen opened now sees no free licence.
        call { model.updateInviteLink().join() }
        assertTrue(model.inviteLink.value.contains("invite_token="))
        model.destroy()
        // The field now holds the new view model, so tearDown destroys it and not the one already
        // destroyed above.
        val reopened = InviteEmployeeViewModel().also { viewModel = it }
        // Null values are skipped until hasLicenses is known.
        assertEquals(false, call { reopened.hasLicenses.first { it != null } })
    }
}
