package testing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.di4.StubApi
import app.main.MainScreen
import app.navigation.BaseScreen
import app.navigation.NavigationActivity
import com.belbero.model.bootstrap.IdToken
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
 * For tests: the app started as the system starts it (the manifest's providers, then the launcher activity, or
 * with a [link] the activity that takes it; with [host] a [ScreenHost]), signed in as [token]'s user against
 * [api]'s stub server (with its socket) or with what the test stored; and a user's look, touches and typing.
 */
class LaunchedApp(api: StubApi? = null, token: IdToken? = null, link: String? = null, host: Boolean = false) {
    val controller: ActivityController<out Activity>
    val activity: Activity
    val router: Router

    init {
        if (api != null && token != null) api.socketEvents(api.koin(token), token)
        val app = RuntimeEnvironment.getApplication()
        createManifestProviders(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setComponent(launch.component) } ?: launch
        // Frames come as the test's clock moves (the splash asks for frame after frame).
        ShadowChoreographer.setPaused(true)
        RuntimeEnvironment.setQualifiers("w411dp-h891dp")  // a phone's screen
        controller = if (host) Robolectric.buildActivity(ScreenHost::class.java)
            else Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), intent)
        activity = controller.setup().get()
        if (!leakcanary.AppWatcher.isInstalled) leakcanary.AppWatcher.manualInstall(app, watchersToInstall = emptyList())
        router = NavigationActivity::class.java.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(activity) as Router
        }
        // The splash's own entry runs out first (a screen drops a route that comes while it is still being pushed).
        looper.idleFor(Duration.ofSeconds(1))
    }

    fun close() {
        controller.pause().stop().destroy()
    }

    val top: Controller? get() = router.backstack.lastOrNull()?.controller

    val main: MainScreen get() {
        waitFor("the main screen") { router.backstack.any { it.controller is MainScreen } }
        return router.backstack.first { it.controller is MainScreen }.controller as MainScreen
    }

    /** The screens of the root router and of their child routers, outermost first. */
    fun screens(): List<Controller> {
        fun of(router: Router): List<Controller> = router.backstack.flatMap { listOf(it.controller) + it.controller.childRouters.flatMap(::of) }
        return of(router)
    }

    /**
     * Moves the clock on by [millis], then does what a drawn frame would: Robolectric never draws its windows, and as
     * they are drawn Compose lays out changed content (a list loaded, text typed) and views scroll on (a pager to its page).
     */
    fun idle(millis: Long = 100) {
        looper.idleFor(Duration.ofMillis(millis))
        windows().flatMap(::roots).forEach { (it as RootForTest).measureAndLayoutForTest() }
        shown().forEach(View::computeScroll)
        looper.idle()
    }

    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Waits (a minute at most: the machine may be busy) until [condition] holds; fails the test if it does not. */
    fun waitFor(what: String = "the condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!runCatching(condition).getOrDefault(false)) {
            assertTrue("waited 60 s for $what; screens ${screens()}; shows ${texts()}", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)  // the stub server and the app's IO threads answer meanwhile
        }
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

    /** The views shown in the app's windows. */
    fun shown() = windows().flatMap(::views)

    private fun views(view: View): List<View> = if (!view.isShown) emptyList()
        else listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private val owners = java.util.WeakHashMap<SemanticsNode, View>()

    /** The Compose nodes shown (a pager's neighbour pages, placed beside the screen, and a list's items not placed are left out). */
    private fun nodes(): List<SemanticsNode> = windows().flatMap(::roots).filter { it.isShown }.flatMap { root ->
        (root as RootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .filter { it.positionInRoot.x >= 0 && it.positionInRoot.x < root.width && !it.boundsInRoot.isEmpty }.onEach { owners[it] = root }
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun SemanticsNode.clickable(long: Boolean = false) = (if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick) in config

    /** The texts shown, of views and of Compose content, in every window of the app. */
    fun texts(): List<String> = shown().filterIsInstance<TextView>().map { it.text.toString() } +
        nodes().flatMap { it.texts() }

    /** The width on screen of the shown text that begins with [text]: a view's, else a Compose text's own (not its merged node's). */
    fun width(text: String): Int? = shown().filterIsInstance<TextView>().firstOrNull { it.text.startsWith(text) }?.width
        ?: windows().flatMap(::roots).filter { it.isShown }.flatMap { (it as RootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(text) } }?.size?.width

    /** Whether what shows [text] can be tapped (a Compose node not disabled). */
    fun enabled(text: String): Boolean = nodes().any { text in it.texts() && it.clickable() && SemanticsProperties.Disabled !in it.config }

    /**
     * A finger's touch on [window]'s root view where [at] says, once no screen is mid-change (a change takes no
     * touches) and the spot stays put on the screen over three looks (laid out, not sliding in: a slide's first frame
     * only starts its clock): down, then up (after the long-press timeout with
     * [long]), as the system delivers them; the views and Compose take or refuse it as on a device.
     */
    private fun touch(window: View, long: Boolean, at: () -> Offset) {
        settle()
        val seen = mutableListOf<Offset>()
        val root = window.rootView
        waitFor("the spot to stay put on the screen") { seen.add(at())
            seen.size >= 3 && seen.takeLast(3).distinct().size == 1 && seen.last().let { it.x in 0f..root.width - 1f && it.y in 0f..root.height - 1f } }
        val (x, y) = at()
        val down = SystemClock.uptimeMillis()
        fun send(action: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).run {
            source = InputDevice.SOURCE_TOUCHSCREEN
            window.rootView.dispatchTouchEvent(this)
            recycle()
        }
        send(MotionEvent.ACTION_DOWN)
        // In steps: the looper runs what is due at the end of each step, and a view's long press is posted by its tap
        // check; Compose times its long press on the clock of the machine, so a long press holds for real too.
        repeat(if (long) ViewConfiguration.getLongPressTimeout() / 20 + 5 else 4) {
            looper.idleFor(Duration.ofMillis(20))
            if (long) Thread.sleep(20)
        }
        send(MotionEvent.ACTION_UP)
        idle()
    }

    private fun settle() = waitFor("the screens' changes to end") { screens().none { (it as? BaseScreen)?.pushed == true } }

    /** Taps (or long-presses) [view] at its center once it is enabled. */
    fun tap(view: View, long: Boolean = false) {
        waitFor("enabled ${name(view.id)}") { view.isEnabled }
        touch(view, long) { IntArray(2).also(view::getLocationInWindow).let { Offset(it[0] + view.width / 2f, it[1] + view.height / 2f) } }
    }

    private fun touch(node: SemanticsNode, long: Boolean = false) = owners[node]!!.let { root ->
        touch(root, long) { IntArray(2).also(root::getLocationInWindow).let { node.boundsInRoot.center + Offset(it[0].toFloat(), it[1].toFloat()) } }
    }

    /**
     * Taps (or long-presses) what shows [text]: a clickable Compose node that holds it, else a view's text, else a
     * Compose text (a field's hint).
     */
    fun tap(text: String, long: Boolean = false) {
        settle()
        fun node() = nodes().filter { text in it.texts() }.let { shown ->
            shown.firstOrNull { it.clickable(long) } ?: shown.firstOrNull() }
        fun view() = shown().firstOrNull { it is TextView && it.text.toString() == text }
        waitFor("\"$text\" to tap") { (node() ?: view()) != null }
        val node = node()
        if (node != null && (node.clickable(long) || view() == null)) touch(node, long)
        else tap(view()!!, long)
    }

    /** The shown view with [id] (waiting for it). */
    fun <T : View> view(id: Int): T {
        fun find() = shown().firstOrNull { it.id == id }
        waitFor("view ${name(id)}") { find() != null }
        @Suppress("UNCHECKED_CAST")
        return find() as T
    }

    private fun name(id: Int) = runCatching { activity.resources.getResourceEntryName(id) }.getOrDefault("$id")

    /** A finger's drag up half the screen, as the system delivers it to the window. */
    fun dragUp() {
        val decor = activity.window.decorView
        val x = decor.width / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).run {
            source = InputDevice.SOURCE_TOUCHSCREEN
            decor.dispatchTouchEvent(this)
            recycle()
        }
        send(MotionEvent.ACTION_DOWN, decor.height * 0.85f)
        for (step in 1..10) {
            idle(16)
            send(MotionEvent.ACTION_MOVE, decor.height * (0.85f - 0.05f * step))
        }
        // Held still before lifting, so the list stops where the finger does (no fling past rows unseen).
        idle()
        send(MotionEvent.ACTION_UP, decor.height * 0.35f)
        idle()
    }

    /** Taps the view with [id] once it is enabled. */
    fun tap(id: Int) = tap(view<View>(id))

    /** Taps the first clickable Compose node shown that [predicate] picks. */
    fun tapWhere(predicate: (SemanticsNode) -> Boolean) {
        waitFor("a node to tap") { nodes().any { it.clickable() && predicate(it) } }
        touch(nodes().first { it.clickable() && predicate(it) })
    }

    /** Ticks the [index]th checkbox (Compose) shown. */
    fun tick(index: Int = 0) {
        fun boxes() = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        waitFor("checkbox $index") { boxes().size > index }
        touch(boxes()[index])
    }

    /** Taps the clickable Compose node with no text on the row of the one whose text begins with [text] (the row's "more" icon). */
    fun tapIconBeside(text: String) {
        fun row() = nodes().firstOrNull { node -> node.texts().any { it.startsWith(text) } }?.boundsInWindow
        waitFor("the row of \"$text\"") { row() != null }
        tapWhere { it.texts().isEmpty() && it.boundsInWindow.center.y in row()!!.top..row()!!.bottom }
    }

    /**
     * Taps the clickable Compose node with no text furthest right in the top bar of the screen (an icon such as "info"):
     * one that holds no clickable node, as the bar itself does (its title not loaded yet, it has no text either).
     */
    fun tapToolbarIcon() {
        settle()
        touch(nodes().filter { it.clickable() && it.texts().isEmpty() && it.boundsInRoot.top < 300 && it.children.none { c -> c.clickable() } }
            .maxBy { it.boundsInRoot.right })
    }

    /**
     * Types [text] into the focused field, as the keyboard does: a classic EditText's input connection, or the
     * focused Compose text field's (its SetText when Compose gives no input connection here).
     */
    fun type(text: String) {
        val focused = windows().reversed().firstNotNullOfOrNull { it.findFocus() }
        val connection = (focused as? EditText ?: focused?.takeIf { it is RootForTest })?.onCreateInputConnection(EditorInfo())
        if (connection != null) connection.commitText(text, 1)
        else (nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
            ?: throw AssertionError("no focused field to type \"$text\" into; focused $focused; shows ${texts()}"))
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }
}
