/*
 * Opens DiscussionDetailsScreen through the app's deeplink registry, under a Koin "ChatComponents"
 * scope created per test, on top of a blank root controller, and exercises it against the stub
 * server. Tests read the members tab's FastAdapter and check the title when a second chat's
 * details are pushed over the first. They also run ArchiveAction directly. The avatar test goes
 * from the Compose sheet's "Gallery" entry, through a faked activity result, to the file the
 * server stored. Every Koin scope a test opens is recorded in scopes so that tearDown can close it
 * before the server stops.
 */
package chat.discussion

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import com.belbero.repository.chat.ChatRepository
import org.robolectric.shadows.ShadowDialog
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.chat.id.ScopedId
import chat.BindingIds
import chat.R as ChatR
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.repository2.CompanyRepository
import co.quateto.items.common.user.UserItem
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.chat.Chat
import com.belbero.model.user.User
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.mikepenz.fastadapter.FastAdapter
import datapoint.Result
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The chat details screen as the app opens it (chat.module's navigator for ScopedId), against the
 * stub server: its members tab, and archiving the chat through the screen's ArchiveAction.
 */
@RunWith(RobolectricTestRunner::class)
class DiscussionDetailsScreenTest {
    private val stub = StubApi()
    /**
     * These are the ids of Koin scopes to close after the test: the per-chat components scopes and
     * the view model's scope, which is named after its class.
     */
    private val scopes = mutableListOf<String>()
    private lateinit var koin: Koin

    @After
    fun tearDown() {
        scopes.forEach { koin.getScopeOrNull(it)?.close() }
        stub.scope.cancel()
        stub.stop()
    }

    /**
     * Each call advances the main looper by 20 ms of virtual time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

    private fun waitFor(condition: () -> Boolean) {
        // Up to 1500 rounds, each failing check adding a looper pump and a 5 ms real sleep. It
        // returns quietly on timeout, so each test asserts again afterwards.
        repeat(1500) { if (!condition()) { idle(); Thread.sleep(5) } }
    }

    /** Ann's chat "General" with Bob added to it. */
    private fun setup(): Triple<IdToken, Chat, User> {
        val token = stub.newWorkspaceOwner("ann@example.test")
        koin = stub.koin(token)
        val chat = stub.newChat(token, "General")
        stub.buyLicences(token)
        val bob = (stub.call { koin.get<CompanyRepository>().inviteEmployee("bob@example.test") } as Result.Success).value
        // Bob joins through the app's own members repository, not by a direct server call.
        stub.call { koin.get<app.chat3.ChatMembersRepository>().inviteMembers(chat.id, listOf(bob.id)) }
        return Triple(token, chat, bob)
    }

    /**
     * A blank root sits beneath the details, so closing them leaves one controller; the archive
     * test counts on a backstack size of 1.
     */
    class BlankScreen : Controller() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View = FrameLayout(container.context)
    }

    /** Opens the details of [chatId] the way the chat screen does: a ScopedId deeplink, under its components scope. */
    private fun openDetails(chatId: Long): Router {
        // An AppCompatActivity, as the app's: the photo picker's sheet and result launchers need one.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set on the created activity before setup(), so it is in place when onCreate
        // runs.
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val activity = controller.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(BlankScreen()))

        val uuid = UUID.randomUUID().toString()
        // The components scope must exist before navigating, because the navigator only gets its
        // uuid through ScopedId.
        koin.getOrCreateScope("chat:components:$uuid", named("ChatComponents"))
        // The view model's scope uses its class name as its id and is recorded so that tearDown
        // closes it.
        scopes += listOf(DiscussionDetailsViewModel::class.java.name, "chat:components:$uuid")
        val deeplink = ScopedId(chatId, uuid)
        // The !! fails the test if no navigator is registered for a ScopedId.
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        // Twenty rounds make about 400 ms of looper time, with no real sleep.
        repeat(20) { idle() }
        return router
    }

    @Test
    fun theDetailsShowTheChatsNameAndListItsMembersOnTheMembersTab() {
        val (token, chat, bob) = setup()
        val router = openDetails(chat.id)
        val screen = router.backstack.last().controller as DiscussionDetailsScreen
        val root = screen.view!!
        val pager = root.requireViewById<ViewPager>(ChatR.id.pager)

        fun members(): List<Long> {
            // This returns empty until the pager has created the page with the list, and only
            // UserItem rows are counted.
            val list = pager.findViewById<RecyclerView>(BindingIds.list) ?: return emptyList()
            val adapter = list.adapter as FastAdapter<*>
            return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? UserItem)?.user?.id }
        }
        // Two members are expected: Ann and Bob.
        waitFor { members().size == 2 }

        // Both sides are sorted, so the order of the rows is not tested.
        assertEquals(listOf(token.id, bob.id).sorted(), members().sorted())
        assertEquals("Members", pager.adapter!!.getPageTitle(0))
        assertEquals("General", root.requireViewById<TextView>(ChatR.id.title).text.toString())
    }

    @Test
    fun theDetailsOfASecondChatOpenedFromAnotherChatScreenShowThatChat() {
        val (token, chat, _) = setup()
        val other = stub.newChat(token, "Design")
        val router = openDetails(chat.id)
        waitFor { router.backstack.last().controller.view?.findViewById<TextView>(ChatR.id.title)?.text?.toString() == "General" }

        // Another chat screen (its own components scope) opens its chat's details on top.
        val uuid = UUID.randomUUID().toString()
        // A second uuid stands for a second chat screen. The view model's scope name is already in
        // scopes from openDetails, so only this one is added.
        koin.getOrCreateScope("chat:components:$uuid", named("ChatComponents"))
        scopes += "chat:components:$uuid"
        val deeplink = ScopedId(other.id, uuid)
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        repeat(20) { idle() }

        // last() is the new details screen; the first one stays beneath it.
        val screen = router.backstack.last().controller as DiscussionDetailsScreen
        fun title() = screen.view?.findViewById<TextView>(ChatR.id.title)?.text?.toString()
        waitFor { title() == "Design" }
        assertEquals("Design", title())
    }

    @Test
    fun archivingFromTheDetailsArchivesTheChatAndClosesTheDetails() {
        val (_, chat, _) = setup()
        val router = openDetails(chat.id)
        val screen = router.backstack.last().controller as DiscussionDetailsScreen
        fun archived() = stub.server.withState { state -> state.chats.getValue(chat.id).archived }

        // The confirmation step is skipped: the action's confirmed step runs directly in the
        // screen's mainScope.
        screen.mainScope.launch { ArchiveAction(screen, chat).onActionConfirmed(chat.id) }
        // A backstack size of 1 means only BlankScreen is left, so the details have closed.
        waitFor { archived() && router.backstackSize == 1 }

        assertTrue(archived())
        assertEquals(1, router.backstackSize)
    }

    /**
     * Searches depth-first for the first view that is a Compose root, to reach the sheet's
     * semantics inside the dialog's decor view. It returns null if there is none.
     */
    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aPhotoPickedFromTheGalleryBecomesTheChatsAvatar() {
        val (_, chat, _) = setup()
        val router = openDetails(chat.id)
        val screen = router.backstack.last().controller as DiscussionDetailsScreen
        val activity = screen.activity!!
        // A real 64×64 PNG in the cache dir, so the Uri handed back as the picker's result points
        // at a readable image.
        val photo = File(activity.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        // The avatar's tap opens the picker's sheet; "Gallery" asks the system picker for an image.
        screen.view!!.requireViewById<View>(ChatR.id.avatarClick).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = composeRoot(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // Finds the first merged semantics node whose text includes "Gallery" and that has a click
        // action.
        fun gallery() = sheet.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Gallery" } && node.config.getOrNull(SemanticsActions.OnClick) != null
        }
        // The sheet's content may compose after the dialog is already showing, so the test waits
        // for the entry.
        waitFor { gallery() != null }
        gallery()!!.config[SemanticsActions.OnClick].action!!.invoke()
        // The click starts an activity for result, which the shadow records instead of launching.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Answers that request with RESULT_OK and the file's Uri, as the system picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        // The upload is stored on the server as the chat's avatar, and the app's chat (which its lists show) has it.
        fun avatar() = stub.server.withState { state -> state.chats.getValue(chat.id).avatarUrl }
        val chats = koin.get<ChatRepository>()
        // The test waits until the server and the repository's cached chat hold the same avatar
        // URL.
        waitFor { avatar() != null && chats.cachedChat(chat.id)?.avatarUrl == avatar() }
        val url = avatar()!!
        // The part of the URL after "/files/" must be a key in the server's stored files; the URL
        // itself is the failure message.
        assertTrue(url, stub.server.withState { state -> url.substringAfter("/files/") in state.files })
        assertEquals(url, chats.cachedChat(chat.id)?.avatarUrl)
    }
}
