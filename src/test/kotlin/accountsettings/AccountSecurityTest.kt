package accountsettings

import app.account.AccountSettingsRouter
import app.attach.AttachmentId
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.settings.otp.DisableOtpViewModel
import app.settings.otp.SetOtpViewModel
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * Account settings: the account deeplink opens the settings through the account module's
 * navigator, and two-factor sign-in, once on, is turned off there with the authenticator's code.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSecurityTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    /** The authenticator's code, read away from the end of its 30-second window. */
    private fun currentOtp(accountId: Long): String {
        while (System.currentTimeMillis() % 30_000 > 25_000) Thread.sleep(100)
        return stub.server.currentOtp(accountId)!!
    }

    @Test
    fun twoFactorSignInIsTurnedOffWithTheAuthenticatorsCode() {
        val token = stub.newWorkspaceOwner("tess@example.test")
        val koin = stub.koin(token)
        val accountId = stub.server.withState { it.users.getValue(token.id).accountId }
        assertTrue(koin.get<DeeplinkRegistry>().findNavigator(AttachmentId(accountId)) is AccountSettingsRouter)

        val setUp = koin.get<SetOtpViewModel> { parametersOf(accountId, false) }
        setUp.advanceStep()
        stub.call { setUp.generateOtpSecret() }
        setUp.onCodeChanged(currentOtp(accountId))
        stub.call { setUp.enableOtp() }
        assertTrue(stub.server.withState { it.accounts.getValue(accountId).otpActive })

        // As DisableOtpScreen asks for it and feeds it the typed code.
        val disable = koin.get<DisableOtpViewModel> { parametersOf(accountId) }
        disable.setOtpInput(currentOtp(accountId))
        stub.call { disable.disableOtp().join() }
        assertFalse(stub.server.withState { it.accounts.getValue(accountId).otpActive })
    }
}
