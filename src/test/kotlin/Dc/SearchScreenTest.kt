/*
 * Runs the real chats screen in a Robolectric activity under a Conductor router, against a stub
 * API seeded with two chats. It opens search from the toolbar, types a query through Compose
 * semantics and checks which chat names appear. The idleUntil helper advances the main looper
 * between polls. The composeRoot helper finds the Compose host, so its semantics nodes can be read
 * and acted on.
 */
package Dc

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
import androidx.compose.ui.text.AnnotatedString
import app.R
import app.config.Config
import app.di4.StubApi
import app.discussions.chats.ChatsScreen
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import java.time.Duration
import kotlinx.coroutines.runBlocking
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Global search opened from the chats tab's toolbar: a typed query lists the stub server's chat
 * that matches it.
 */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own stub, which stop()
     * shuts down afterwards.
     */
    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /**
     * Polls at most 300 times. Each round advances the looper 100 ms and, if not done, sleeps 100
     * ms of real time so background work can finish. It returns quietly on timeout, and the
     * assertions that follow report the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(100)
        }
    }

    /**
     * Depth-first search of the view tree that returns the first Compose root it meets, or null
     * when the tree holds none.
     */
    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun searchFromTheChatsTabFindsTheServersChat() {
        // One chat's name contains the query typed below and the other's does not.
        val token = api.newWorkspaceOwner("sue@example.test")
        api.newChat(token, "Roadmap planning")
        api.newChat(token, "Lunch")
        api.koin(token)
        runBlocking { Config.awaitUpdate() }

        val activityController = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup() creates the activity's views, so they get the app
        // theme's attributes.
        activityController.get().setTheme(R.style.AppTheme)
        val activity = activityController.setup().get()
        // Installed once per process with no watchers, so later tests in the same run skip it.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(ChatsScreen()))
        idleUntil { container.findViewById<MaterialToolbar>(R.id.toolbar) != null }

        // The toolbar's search action opens the global search screen.
        container.findViewById<MaterialToolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.menu_action1, 0)
        // The assertion message lists the backstack's controller class names, showing which screen
        // opened instead.
        idleUntil { router.backstack.last().controller is SearchScreen }
        assertTrue(router.backstack.map { it.controller.javaClass.simpleName }.toString(),
            router.backstack.last().controller is SearchScreen)

        val root = composeRoot(router.backstack.last().controller.view!!)!!
        fun nodes() = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        // Waits for a node that can take text. The first such node is then used as the query
        // field.
        idleUntil { nodes().any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        // Sets the field's whole text to "roadmap" in one action rather than key by key.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("roadmap"))

        // Robolectric draws no frames, so the lazy list is measured (and its rows composed) here.
        fun texts() = root.measureAndLayoutForTest().let { nodes() }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        // Waits until the match appears. The line after re-checks it, so a timeout fails with
        // every text found.
        idleUntil { "Roadmap planning" in texts() }
        assertTrue(texts().toString(), "Roadmap planning" in texts())
        // The other chat must be missing from the results.
        assertTrue(texts().toString(), "Lunch" !in texts())
    }
}
