package app.chats.direct

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.R
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.parcel3.UnitParcelable
import app.repository2.CompanyRepository
import com.belbero.model.user.User
import com.belbero.repository.chat.ChatRepository
import com.bluelinelabs.conductor.Conductor
import datapoint.Result
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import repository.search.SearchRepository
import testing.LaunchedApp

/**
 * The direct chats screen's list (its view model over DirectChatsDataSource): the dialogs with their
 * last message under the employees row, from the stubs/ server.
 */
@RunWith(RobolectricTestRunner::class)
class DirectChatsTest {

    private val api = StubApi()
    private val job = Job()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        job.cancel()
        api.stop()
    }

    @Test
    fun theListShowsTheEmployeesRowAndADialogWithItsLastMessage() {
        val token = api.newWorkspaceOwner("ann@example.test")
        val koin = api.koin(token)
        // Koin's repositories outlive a test, and each test's stub server hands out the same ids.
        koin.get<com.belbero.repository.chat.ChatRepository>().clear()
        koin.get<app.di5.UserRepository>().clearCaches()
        api.buyLicences(token)
        val bob = api.call { koin.get<CompanyRepository>().inviteEmployee("bob@example.test") } as Result.Success<User>
        val dialog = api.call { koin.get<ChatRepository>().findOrCreateDialog(bob.value.id) } as Result.Success
        api.newMessage(token, dialog.value.id, "Hi Bob")

        // The screen's own view model over DirectChatsDataSource.
        val entries = api.call { StatusViewModel(job).getState().first { list -> list.any { it is DirectChat } } }
        val chat = entries.filterIsInstance<DirectChat>().single()
        assertEquals(dialog.value.id, chat.chatId)
        assertEquals(bob.value.id, chat.userId)
        assertEquals("Hi Bob", chat.lastMessage)
        // The employees row comes first and lists the invited colleague.
        val employees = entries.first() as EmployeesEntry
        assertTrue(employees.employees.any { it.id == bob.value.id })
    }

    /** Chats tab → the personal folder's "All chats" → search "Zz", which no direct chat matches: the empty list says so. */
    @Test
    fun aSearchWithNoMatchShowsNothingFound() {
        val olga = api.newWorkspaceOwner("olga@example.test").also { api.put(it, "profile", """{"user":{"name":"Olga"}}""") }
        val bob = api.newColleague(olga, "bob@example.test").also { api.put(it, "profile", """{"user":{"name":"Bob"}}""") }
        api.post(olga, "chats", """{"chat":{"personal":true,"user_id":${bob.id}}}""")
        val app = LaunchedApp(api, olga).also { this.app = it }
        app.tap("All chats")
        app.waitFor("Bob's direct chat") { app.top is DirectChatsScreen && "Bob" in app.texts() }
        app.tapToolbarIcon()
        app.tap("Search")
        app.type("Zz")
        app.waitFor("nothing found") { "Nothing found for \"Zz\"" in app.texts() && "Bob" !in app.texts() }
    }

    /** Whether a dialog can be started: an owner alone in the workspace has nobody to write to, one colleague is enough. */
    @Test
    fun personalChatsCanBeStartedOnceTheWorkspaceHasAColleague() {
        val olga = api.newWorkspaceOwner("olga@example.test")
        val search = api.koin(olga).get<SearchRepository>()
        assertEquals(false, (api.call { search.canStartPersonalChats(forced = true) } as Result.Success).value)
        api.newColleague(olga, "bob@example.test")
        assertEquals(true, (api.call { search.canStartPersonalChats(forced = true) } as Result.Success).value)
    }
}
