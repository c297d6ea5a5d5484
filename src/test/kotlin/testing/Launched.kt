package testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.navigation.NavigationActivity
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * For tests: the app started as the launcher starts it (the manifest's providers, then the launcher
 * activity) or a [ScreenHost], its root router, and a user's look and taps at what the screen shows.
 */
class Launched(host: Boolean = false) {
    val controller: ActivityController<out Activity>
    val activity: Activity
    val router: Router

    init {
        val app = RuntimeEnvironment.getApplication()
        createManifestProviders(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Frames come as the test's clock moves (the splash asks for frame after frame).
        ShadowChoreographer.setPaused(true)
        // With [host], the app's navigation activity over a blank screen (ScreenHost) instead.
        controller = if (host) Robolectric.buildActivity(ScreenHost::class.java)
            else Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
        activity = controller.setup().get()
        if (!leakcanary.AppWatcher.isInstalled) leakcanary.AppWatcher.manualInstall(app, watchersToInstall = emptyList())
        router = NavigationActivity::class.java.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(activity) as Router
        }
        // The splash's own entry runs out first (a screen drops a route that comes while it is still being pushed).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The screens of the root router and of their child routers, outermost first. */
    fun screens(): List<Controller> {
        fun of(router: Router): List<Controller> = router.backstack.flatMap { listOf(it.controller) + it.controller.childRouters.flatMap(::of) }
        return of(router)
    }

    /** Idles the main looper until [done] holds (a minute at most: the machine may be busy). */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what in 60 s; screens ${screens()}; texts ${texts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    /** Lets [millis] of the app's time pass. */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun roots(): List<View> = listOf(activity.window.decorView)

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun shown(view: View): Boolean = view.isShown

    private fun nodes(): List<SemanticsNode> = roots().flatMap(::views).filter(::shown).filterIsInstance<ViewRootForTest>()
        .flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /** The texts shown: classic views' and Compose content's. */
    fun texts(): List<String> = roots().flatMap(::views).filter(::shown).filterIsInstance<TextView>().map { it.text.toString() } +
        nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Taps what shows [text]: a clickable view that holds it, or a Compose node that does. */
    fun tap(text: String) {
        until("\"$text\" to tap") { find(text) != null }
        find(text)!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** Ticks the [index]th checkbox (Compose) shown. */
    fun tick(index: Int = 0) {
        fun boxes() = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        until("checkbox $index") { boxes().size > index }
        boxes()[index].config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun find(text: String): (() -> Unit)? {
        nodes().firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
            node.config.getOrNull(SemanticsActions.OnClick) != null }
            ?.let { node -> return { node.config[SemanticsActions.OnClick].action!!.invoke() } }
        val view = roots().flatMap(::views).filter(::shown).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text } ?: return null
        var clickable: View? = view
        while (clickable != null && !clickable.isClickable) clickable = clickable.parent as? View
        return clickable?.let { { it.performClick() } }
    }

    /** The shown view with [id] (waiting for it). */
    fun <T : View> view(id: Int): T {
        until("view ${activity.resources.getResourceEntryName(id)}") { roots().flatMap(::views).any { it.id == id && it.isShown } }
        @Suppress("UNCHECKED_CAST")
        return roots().flatMap(::views).first { it.id == id && it.isShown } as T
    }

    /** Clicks the view with [id] once it is enabled. */
    fun click(id: Int) {
        val view = view<View>(id)
        until("enabled ${activity.resources.getResourceEntryName(id)}") { view.isEnabled }
        view.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    fun stop() {
        controller.pause().stop().destroy()
    }
}
