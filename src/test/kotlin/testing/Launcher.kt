package testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.main.MainScreen
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * For tests: the app started from its launcher intent with the session a test stored (StubApi.koin),
 * up to its main screen; the texts the screen shows and clicks on them, as a user sees and taps them.
 */
class Launcher {
    val controller: ActivityController<out Activity>
    val activity: Activity
    val router: Router

    init {
        val app = RuntimeEnvironment.getApplication()
        createManifestProviders(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Frames come as the clock moves (see SignedInStartTest).
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
        activity = controller.setup().get()
        router = activity.javaClass.superclass.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(activity) as Router
        }
        waitFor("the main screen") { router.backstack.lastOrNull()?.controller is MainScreen }
    }

    val main: MainScreen get() = router.backstack.first { it.controller is MainScreen }.controller as MainScreen

    /** The screens shown: the root router's, then the main screen's tabs'. */
    fun screens(): List<Controller> = router.backstack.map { it.controller } +
        main.childRouters.flatMap { child -> child.backstack.map { it.controller } }

    /**
     * Moves the clock on, then lays out the Compose content as its next drawn frame would: Robolectric's
     * windows have no valid surface, so they are never drawn, and Compose lays out changed content
     * (a list loaded, text typed) as it is drawn (AndroidComposeView.dispatchDraw).
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        windows().flatMap(::roots).forEach { (it as RootForTest).measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)  // the stub server and the app's IO threads answer meanwhile
    }

    /** Waits (a minute at most) until [condition] holds, then asserts it. */
    fun waitFor(what: String, condition: () -> Boolean) {
        for (i in 0 until 600) {
            if (condition()) break
            idle()
        }
        assertTrue("waited for $what; shows ${texts()}", condition())
    }

    private fun roots(view: View): List<View> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The app's windows (the activity's, dialogs', sheets'), from the window manager. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { global ->
        val manager = global.getMethod("getInstance").invoke(null)
        (global.getDeclaredField("mViews").apply { isAccessible = true }.get(manager) as List<View>).toList()
    }

    /** The Compose nodes shown (a pager's neighbour pages, placed beside the screen, are left out). */
    private fun nodes(): List<SemanticsNode> = windows().flatMap(::roots).flatMap { root ->
        (root as RootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .filter { it.positionInRoot.x >= 0 && it.positionInRoot.x < (root as View).width }
    }

    private fun viewTexts(view: View): List<Pair<String, View>> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString() to view)
        view is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts shown, of views and of Compose content, in every window of the app. */
    fun texts(): List<String> = windows().flatMap { viewTexts(it).map { p -> p.first } } +
        nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the first clickable Compose node shown that [predicate] picks. */
    fun clickWhere(predicate: (SemanticsNode) -> Boolean) {
        nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && predicate(it) }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Long-presses the row (a view) that shows [text]. */
    fun longClick(text: String) {
        waitFor("\"$text\"") { windows().flatMap(::viewTexts).any { it.first == text } }
        var target: View? = windows().flatMap(::viewTexts).first { it.first == text }.second
        while (target != null && !target.isLongClickable) target = target.parent as? View
        target!!.performLongClick()
        idle()
    }

    /** Clicks the shown text [text] (a view, or the Compose node that holds it or its clickable parent). */
    fun click(text: String) {
        waitFor("\"$text\"") { texts().any { it == text } }
        val view = windows().flatMap(::viewTexts).firstOrNull { it.first == text }?.second
        if (view != null) {
            var target: View? = view
            while (target != null && !target.isClickable) target = target.parent as? View
            (target ?: view).performClick()
        } else {
            var node: SemanticsNode? = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
            node!!.config[SemanticsActions.OnClick].action!!.invoke()
        }
        idle()
    }
}
