/*
 * Opens the tags screen the way the app does, through the DeeplinkRegistry navigator for a
 * PropertyRef. It runs on a Conductor router hosted in a Robolectric ComponentActivity, and the
 * results are read from views. openTags sets up the activity, installs AppWatcher when it is
 * absent, and pushes a BlankScreen root before navigating. Each test polls for up to a minute,
 * idling the main looper in 100 ms steps and sleeping 20 ms so the stub server's threads can
 * answer.
 */
package tags.screen

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import app.chat.model2.PropertyRef
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.navigation.getTopController
import app.repository2.CustomTagRepository
import co.quateto.core.model.TagRequest
import com.belbero.model.tag.TagPropertyId
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import java.time.Duration
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import resources.R

/** A property's tags (the PropertyRef link that tag.screen.tagModule's navigator opens): its tags from the stub server. */
@RunWith(RobolectricTestRunner::class)
class TagsScreenTest {

    private val api = StubApi()
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun stop() {
        // The activity is destroyed first and the looper drained, so that callbacks posted by
        // teardown run within this test; only then are StubApi's coroutines cancelled and its
        // server stopped.
        activityController.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        api.scope.cancel()
        api.stop()
    }

    /**
     * An empty root, so the navigator pushes the tags screen over an existing screen.
     */
    class BlankScreen : Controller() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            FrameLayout(container.context)
    }

    /** The property's tags screen, opened by its link's navigator over a blank root. */
    private fun openTags(koin: org.koin.core.Koin, property: TagPropertyId): FrameLayout {
        val activity = activityController.setup().get()
        // The process outlives each test, so AppWatcher is installed only once, with no watchers.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        activity.setTheme(app.R.style.AppTheme)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(BlankScreen()))
        // The link carries the property as its toString form, which the registry resolves to a
        // navigator; the !! fails the test if none matches.
        val deeplink = PropertyRef(property.toString())
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        // navigate must have put TagsScreen on top before this returns.
        assertTrue(router.getTopController() is TagsScreen)
        return container
    }

    @Test
    fun aRefusedLoadStopsTheSpinner() {
        val koin = api.koin(api.newWorkspaceOwner("tom@example.test"))
        // The server refuses the property's tags (a path that it answers with 404).
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            if (request.url.pathSegments.lastOrNull() == "custom_tags") request.url.pathSegments += "missing"
            execute(request)
        }
        val container = openTags(koin, TagPropertyId.Custom(8L))

        // This reads false while the loading view is absent, so the loop also waits for the view
        // to exist; otherwise it could stop before the screen is attached.
        fun loading() = container.findViewById<View>(R.id.loading)?.visibility == View.VISIBLE
        val deadline = System.currentTimeMillis() + 60_000
        while ((container.findViewById<View>(R.id.loading) == null || loading()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertFalse(loading())
    }

    @Test
    fun aPropertysTagsAreListed() {
        val koin = api.koin(api.newWorkspaceOwner("tilda@example.test"))
        val property = TagPropertyId.Custom(7L)
        // Both tags are created through the repository before the screen opens, so that its load
        // finds them.
        listOf("Urgent", "Later").forEach { name ->
            api.call { koin.get<CustomTagRepository>().createTag(property, TagRequest(TagRequest.TagBody(name = name, colorId = 3L))) }
        }

        val container = openTags(koin, property)

        // The screen's view comes in with the push's transition.
        fun names() = container.findViewById<RecyclerView>(R.id.recyclerView)?.let { list ->
            (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.text)?.text?.toString() }
        }.orEmpty()
        val deadline = System.currentTimeMillis() + 60_000
        while (names().toSet() != setOf("Urgent", "Later") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertEquals(setOf("Urgent", "Later"), names().toSet())
    }
}
