package app.sso.screen

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import app.R
import app.account.di.AccountDeeplinkHandler
import app.account.di.ResStrings
import app.di4.StubApi
import app.main.MainScreen
import app.navigation.DeeplinkRegistry
import app.parcel2.EmailRecipient
import app.store.IdTokenStore
import auth.AuthScreen
import com.belbero.calls.service.CallService
import com.belbero.model.bootstrap.IdToken
import com.belbero.ui.views.input.InputFieldView
import kotlinx.coroutines.cancel
import net.openid.appauth.AuthorizationManagementActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import stubserver.certificate
import stubsignin.SsoProvider
import testing.LaunchedApp
import testing.trust
import workspaces.WorkspacesScreen

/**
 * Single sign-on: the sign-on deeplink opens its screen through the account module's navigator, and
 * an email whose company has no single sign-on set up is told so under the field; an employee of a
 * company with single sign-on signs in from the launcher through its sign-in service (stubsignin.SsoProvider).
 */
@RunWith(RobolectricTestRunner::class)
class SsoTest {
    // Over HTTPS on the port of the app's baseUrl, where SsoScreen sends the token request.
    private val stub = StubApi(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.baseUrl)).port)
    private var app: LaunchedApp? = null
    private var auth: ActivityController<*>? = null
    private var receiver: ActivityController<*>? = null
    private var calls: ServiceController<CallService>? = null
    private var untrust: (() -> Unit)? = null

    @After
    fun tearDown() {
        auth?.pause()?.stop()?.destroy()
        receiver?.destroy()  // it finished in onCreate
        calls?.destroy()
        app?.close()
        untrust?.invoke()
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
        val expected = RuntimeEnvironment.getApplication().getString(ResStrings.oidcConfigError)
        assertEquals(expected, sso.errorMessage.value)
        sso.destroy()
    }

    @Test
    fun anEmployeeSignsInThroughTheirCompanysSignInService() {
        // Acme's admin set single sign-on up for its domain (in the web panel) and invited Sam, who is signed in
        // to the company's sign-in service in this device's browser.
        val email = SsoProvider.signedIn
        val owner = stub.newWorkspaceOwner("boss@" + email.substringAfter('@'))
        stub.server.withState { state -> state.companies.values.single().ssoDomain = email.substringAfter('@') }
        stub.buyLicences(owner)
        stub.post(owner, "employees", """{"emails":["$email"],"company_role":"user"}""")
        val user = stub.server.withState { state -> state.users.values.single { it.user.email == email }.user.id }
        stub.put(owner, "users/$user", """{"user":{"name":"Sam"}}""")
        stub.koin(IdToken())
        installBrowser()
        untrust = trust(stub.server.certificate)  // as the device trusts the company's CA

        val app = LaunchedApp().also { this.app = it }
        app.tap(app.activity.getString(R.string.promo_skip))
        app.tap(app.activity.getString(R.string.promo_have_account))
        app.waitFor("sign-in form") { app.screens().last() is AuthScreen }
        // A finger's tap on the email field focuses it, and what is typed goes there.
        val field = app.view<InputFieldView>(R.id.auth_username).editText
        app.tap(field)
        assertTrue("the email field takes a finger's focus", field.hasFocus())
        app.type(email)
        app.tap(R.id.auth_main_button)
        app.waitFor("single sign-on") { app.screens().last() is SsoScreen }
        app.tap(R.id.submitButton)

        // As the system: AppAuth's activity, started for a result, opens the browser at the sign-in page.
        var request: ShadowActivity.IntentForResult? = null
        app.waitFor("AppAuth's activity") { shadowOf(app.activity).nextStartedActivityForResult?.also { request = it } != null }
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request!!.intent).also { auth = it }.setup()
        val page = shadowOf(management.get()).nextStartedActivity.data.toString()
        management.pause().stop()
        // As the browser: the page sends it on to the app's redirect URI, which the system opens with the app's receiver.
        val redirect = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = app.activity.packageManager.resolveActivity(view, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val received = Robolectric.buildActivity(Class.forName(handler.name) as Class<Activity>, view.setClassName(handler.packageName, handler.name))
            .also { receiver = it }.create().get()
        management.newIntent(shadowOf(received).nextStartedActivity).restart().resume()
        shadowOf(app.activity).receiveResult(request!!.intent, shadowOf(management.get()).resultCode, shadowOf(management.get()).resultIntent)

        // Signed in: the account's workspaces, then Acme's main screen as the invited person (choosing a workspace
        // asks the call service, which the system binds, whether a call is on).
        val callService = Robolectric.buildService(CallService::class.java).also { calls = it }.create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(callService, CallService::class.java), callService.onBind(Intent()))
        app.waitFor("workspaces") { (app.screens().last() as? WorkspacesScreen)?.pushed == false }
        app.tap("Acme")
        app.waitFor("main screen") { app.screens().first() is MainScreen }
        assertEquals(user, GlobalContext.get().get<IdTokenStore>().currentValue().id)
    }

    /** As the system: a browser installed on the device. */
    private fun installBrowser() {
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.installPackage(PackageInfo().apply { packageName = browser.packageName; signatures = arrayOf(Signature("00")) })
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
    }
}
