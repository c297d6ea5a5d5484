package user.preview

import app.di4.StubApi
import app.profile.ScreenState
import app.profile.UserScreenAction
import app.repository2.CompanyRepository
import com.belbero.model.user.User
import datapoint.Result
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import app.model.ItemCategory
import testing.LaunchedApp

/**
 * A user's preview: its view model loads the user from the stubs/ server into the profile card's
 * content, and "write a message" there starts a dialog with them.
 */
@RunWith(RobolectricTestRunner::class)
class UserPreviewTest {

    private val api = StubApi()
    private var viewModel: UserPreviewViewModel? = null
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        viewModel?.destroy()
        app?.close()
        api.stop()
    }

    @Test
    fun thePreviewShowsTheUserAndWritingToThemStartsADialog() {
        val token = api.newWorkspaceOwner("gus@example.test")
        val koin = api.koin(token)
        // Koin's repositories outlive a test, and each test's stub server hands out the same ids.
        koin.get<com.belbero.repository.chat.ChatRepository>().clear()
        koin.get<app.di5.UserRepository>().clearCaches()
        api.buyLicences(token)
        val hal = api.call { koin.get<CompanyRepository>().inviteEmployee("hal@example.test") } as Result.Success<User>

        val model = UserPreviewViewModel(hal.value.id).also { viewModel = it }
        val content = api.call { model.uiState.first { it is ScreenState.Content } } as ScreenState.Content
        assertEquals("hal", content.user.displayName)
        assertTrue(content.mainFields.isNotEmpty())

        model.onUiEvent(UserScreenAction.OpenUserChat)
        fun dialogs() = api.server.withState { state ->
            state.chats.values.filter { it.personal && hal.value.id in it.members.keys && token.id in it.members.keys }
        }
        api.call { while (dialogs().isEmpty()) kotlinx.coroutines.delay(50) }
        assertEquals(1, dialogs().size)
    }

    /** Employees → Kit: a tap on Kit's email opens a mail app to write to it, one on the phone the dialer with it. */
    @Test
    fun aPersonsEmailOpensTheMailAppAndThePhoneTheDialer() {
        val ida = api.newWorkspaceOwner("ida@example.test")
        api.put(ida, "profile", """{"user":{"name":"Ida"}}""")
        val kit = api.newColleague(ida, "kit@example.test")
        api.put(kit, "profile", """{"user":{"name":"Kit","phone_number":"+15550100"}}""")
        val app = LaunchedApp(api, ida).also { this.app = it }
        app.tap(ItemCategory.EMPLOYEES.id)
        app.tap("kit")  // the row's nickname
        app.waitFor("Kit's card") { app.screens().last() is UserScreen && "+15550100" in app.texts() }
        val system = shadowOf(RuntimeEnvironment.getApplication())
        fun started() = system.nextStartedActivity.let { listOf(it?.action, it?.data?.scheme, it?.data?.schemeSpecificPart) }

        app.tap("kit@example.test")
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto", "kit@example.test"), started())
        app.tap("+15550100")
        assertEquals(listOf(Intent.ACTION_DIAL, "tel", "+15550100"), started())
    }
}
