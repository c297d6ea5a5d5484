package app.legal

import actions2.DataAction
import app.di4.StubApi
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * The legal documents step: accepting the documents with the ad-mail consent ticked saves the
 * consent on the account, and the screen moves on to its next deeplink.
 */
@RunWith(RobolectricTestRunner::class)
class LegalTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun acceptingWithTheMailConsentSavesItOnTheAccount() {
        val token = stub.newWorkspaceOwner("lena@example.test")
        val koin = stub.koin(token)
        val accountId = stub.server.withState { it.users.getValue(token.id).accountId }

        // As LegalScreen asks for it; its two checkboxes call these.
        val legal = koin.get<LegalViewModel> { parametersOf(accountId) }
        legal.setTermsAccepted(true)
        legal.setPrivacyAccepted(true)
        val next = stub.scope.async(start = CoroutineStart.UNDISPATCHED) { legal.events.first() }
        stub.call { legal.accept() }
        assertTrue(stub.call { next.await() } is DataAction)
        assertTrue(stub.server.withState { it.accounts.getValue(accountId).adMailing })
        legal.destroy()
    }
}
