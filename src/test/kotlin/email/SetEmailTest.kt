package email

import actions2.DataAction
import actions2.DeeplinkAction
import app.di4.StubApi
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * Setting the account's email: the new address gets a mailed code (the email screen then opens the
 * code screen), and that code sets the address on the server.
 */
@RunWith(RobolectricTestRunner::class)
class SetEmailTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun theMailedCodeSetsTheNewEmail() {
        val token = stub.newWorkspaceOwner("old@example.test")
        val koin = stub.koin(token)

        val form = koin.get<SetEmailViewModel>()
        form.email.value = "new@example.test"
        val opened = stub.scope.async(start = CoroutineStart.UNDISPATCHED) { form.actions.first() }
        stub.call { form.onContinue() }
        assertEquals("code", (stub.call { opened.await() } as DataAction).data)

        val codeForm = koin.get<SetEmailCodeViewModel> { parametersOf(form.email.value, token.id) }
        codeForm.code.value = stub.server.lastCode("new@example.test")!!
        val done = stub.scope.async(start = CoroutineStart.UNDISPATCHED) { codeForm.actions.first() }
        stub.call { codeForm.onCodeReady() }
        assertTrue(stub.call { done.await() } is DeeplinkAction)
        assertEquals("new@example.test", stub.server.withState { it.users.getValue(token.id).user.email })
    }
}
