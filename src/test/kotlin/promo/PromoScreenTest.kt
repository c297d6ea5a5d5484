/*
 * Opens PromoScreen through the DeeplinkRegistry on a bare ComponentActivity with a Conductor
 * router, then reads and clicks its Compose content through semantics nodes found from the view
 * tree. Two tests click a social button and wait on AccountDataStore for the accounts that result.
 * Another builds the registry from every DeeplinkNavigator in the global Koin context and checks
 * the first page's texts. The last checks the view model's PKCE data directly. The StubApi and the
 * activity controller live in fields, so tearDown can cancel, stop and destroy whatever a test
 * created.
 */
package promo

import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.deeplink.parcel.AddAccountParcel
import app.navigation.DeeplinkNavigator
import app.navigation.DeeplinkRegistry
import com.bluelinelabs.conductor.Conductor
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import leakcanary.AppWatcher
import androidx.compose.ui.semantics.SemanticsActions
import app.di4.StubApi
import app.store.IdTokenStore
import com.belbero.model.bootstrap.IdToken
import com.belbero.repository.account.AccountDataStore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubsignin.SignInServices

/**
 * The welcome promo, the screen a signed-out start leads to: SplashScreen's add-account deeplink
 * goes through the navigators that the app's Koin modules register (promoModule) to PromoScreen.
 * Its VK and Yandex buttons sign in through the stand-ins of those services (stubs/stubsignin).
 */
@RunWith(RobolectricTestRunner::class)
class PromoScreenTest {
    /**
     * Stays null in tests that create no StubApi, which the safe calls in tearDown allow for.
     */
    private var stub: StubApi? = null
    private var activity: ActivityController<ComponentActivity>? = null

    @After
    fun tearDown() {
        // Destroys the screen, which destroys its view model.
        activity?.pause()?.stop()?.destroy()
        stub?.scope?.cancel()
        stub?.stop()
    }

    /** The add-account promo opened through the app's navigator, as the workspaces list's "add account" opens it. */
    private fun openAddAccount(koin: Koin): FrameLayout {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).also { activity = it }
        // setup() runs the lifecycle through resume, so the activity is live before its content is
        // replaced.
        val activity = controller.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        // Set before the container and router exist, so views inflated afterwards resolve Material
        // theme attributes.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        // The parcel is built twice with the same argument: once to look up its navigator, once to
        // navigate with it.
        koin.get<DeeplinkRegistry>().findNavigator(AddAccountParcel(true))!!.navigate(router, AddAccountParcel(true), false)
        // Gives the router and Compose two seconds of looper time to show the screen before a
        // caller searches its semantics.
        idle()
        return container
    }

    /** Clicks one of the social buttons, the screen's last three clickables without text: VK, Mail.ru, Yandex. */
    private fun clickSocial(container: FrameLayout, index: Int) {
        // Candidates are clickable merged nodes with no text of their own, and the last three in
        // tree order count as the social buttons, so index 0 is VK and index 2 is Yandex. Any
        // text-less clickable placed after them would shift these indices.
        val buttons = composeRoot(container)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .filter { SemanticsActions.OnClick in it.config && it.text() == null }
            .takeLast(3)
        buttons[index].config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun theVkButtonAddsTheDevicesVkAccountBesideTheSignedInOne() {
        val stub = StubApi().also { stub = it }
        val koin = stub.koin(stub.newWorkspaceOwner("ada@example.test"))
        clickSocial(openAddAccount(koin), 0)

        // The sign-in keeps the first account in the session; the list of accounts holds both.
        val accounts = stub.call { withTimeout(60_000) { koin.get<AccountDataStore>().data.first { it.size == 2 } } }
        assertEquals(setOf("ada@example.test", SignInServices.vkUser), accounts.map { it.email }.toSet())
    }

    @Test
    fun theYandexButtonSignsInTheDevicesYandexAccount() {
        val stub = StubApi().also { stub = it }
        // An empty IdToken starts the app signed out, so the Yandex account is the only one
        // expected.
        val koin = stub.koin(IdToken())
        clickSocial(openAddAccount(koin), 2)

        val accounts = stub.call { withTimeout(60_000) { koin.get<AccountDataStore>().data.first { it.isNotEmpty() } } }
        assertEquals(listOf(SignInServices.yandexUser), accounts.map { it.email })
        // A non-empty current jwt shows that the new account also became the session's token.
        assertTrue(koin.get<IdTokenStore>().currentValue().jwt.isNotEmpty())
    }

    /**
     * Advances the main looper by two seconds of virtual time, running everything posted within
     * that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Joins a node's text parts with the default separator; null when the node has no Text
     * property, which is how clickSocial spots icon-only buttons.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    @Test
    fun addAccountDeeplinkOpensThePromoOnItsFirstPage() {
        // The registry as the app's appModule builds it: every navigator that the modules declare.
        val registry = DeeplinkRegistry()
        // Each navigator is registered under every deeplink it reports, taken from all
        // DeeplinkNavigator definitions already in the global Koin context.
        GlobalContext.get().getAll<DeeplinkNavigator>().forEach { registry.registerNavigator(it.getDeeplinks(), it) }
        // Adding the registry as a module means anything resolving DeeplinkRegistry afterwards
        // gets this instance.
        loadKoinModules(module { single { registry } })

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)

        // The default AddAccountParcel, unlike the one openAddAccount passes.
        val deeplink = AddAccountParcel()
        registry.findNavigator(deeplink)!!.navigate(router, deeplink, false)
        idle()
        // single() also fails if more than one controller was pushed.
        assertTrue(router.backstack.single().controller is PromoScreen)

        val texts = composeRoot(container)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).mapNotNull { it.text() }
        // The rendered texts serve as the assertion message, so a failure shows what the page
        // actually displayed.
        assertTrue(texts.toString(), texts.containsAll(listOf("Work chats in one place", "Next", "Skip")))
    }

    @Test
    fun vkSignInUsesAFreshPkceVerifierWhoseChallengeIsItsSha256() = runBlocking {
        // The view model comes straight from the global Koin context, with no screen around it.
        val viewModel = GlobalContext.get().get<PromoViewModel>()
        val first = viewModel.pkceState().value!!
        // The expected challenge is recomputed as the SHA-256 of the verifier's single-byte
        // characters, Base64 URL-safe, without padding or line breaks.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(first.codeVerifier.toByteArray(Charsets.ISO_8859_1)),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        assertEquals(challenge, first.codeChallenge)
        // The verifier must be 43 to 128 characters long.
        assertTrue(first.codeVerifier.length in 43..128)

        // A failed attempt regenerates the data, so no verifier or state is used twice.
        viewModel.generatePkce()
        val second = viewModel.pkceState().value!!
        assertNotEquals(first.codeVerifier, second.codeVerifier)
        assertNotEquals(first.state, second.state)
        // Destroyed here because no screen owns this view model, so no teardown would destroy it.
        viewModel.destroy()
    }
}
