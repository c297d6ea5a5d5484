package app.sso.screen

import app.account.di.AccountDeeplinkHandler
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.parcel2.EmailRecipient
import com.belbero.model.bootstrap.IdToken
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Single sign-on: the sign-on deeplink opens its screen through the account module's navigator, and
 * an email whose company has no single sign-on set up is told so under the field.
 */
@RunWith(RobolectricTestRunner::class)
class SsoTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun anEmailWithoutSingleSignOnIsToldSo() {
        val koin = stub.koin(IdToken())
        assertTrue(koin.get<DeeplinkRegistry>().findNavigator(EmailRecipient("sam@example.test")) is AccountDeeplinkHandler)

        // As SsoScreen asks for it, with the email it was opened with.
        val sso = koin.get<SsoViewModel> { parametersOf("sam@example.test") }
        assertNull(stub.call { sso.getOidcConfig() })
        val expected = RuntimeEnvironment.getApplication().getString(app.account.di.ResStrings.oidcConfigError)
        assertEquals(expected, sso.errorMessage.value)
        sso.destroy()
    }
}
