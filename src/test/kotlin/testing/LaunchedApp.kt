package testing

import android.content.Intent
import android.net.Uri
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
import androidx.compose.ui.text.AnnotatedString
import app.di4.StubApi
import app.navigation.BaseScreen
import com.belbero.model.bootstrap.IdToken
import com.belbero.pachca.MainActivity
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * For tests: the app started as the system starts it (MainActivity from the launcher, or with a link), signed in
 * as [token]'s user against [api]'s stub server (with its socket), and what a user does on its screens: look for
 * a text, tap it, type.
 */
class LaunchedApp(private val api: StubApi, token: IdToken, link: String? = null) {
    private val controller: ActivityController<MainActivity>
    val router: Router

    init {
        api.socketEvents(api.koin(token), token)
        val app = RuntimeEnvironment.getApplication()
        createManifestProviders(app)
        ShadowChoreographer.setPaused(true)
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setClass(app, MainActivity::class.java) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        val activity = controller.setup().get()
        router = activity.javaClass.superclass.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(activity) as Router
        }
    }

    fun close() {
        controller.pause().stop().destroy()
    }

    val top: Controller? get() = router.backstack.lastOrNull()?.controller

    /** Runs the main looper until [condition] holds, for about a minute at most; whether it held. */
    fun waitFor(condition: () -> Boolean): Boolean {
        repeat(600) {
            if (runCatching(condition).getOrDefault(false)) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return runCatching(condition).getOrDefault(false)
    }

    /** The windows shown: the top screen's and a dialog's (a sheet). */
    private fun roots(): List<View> = listOfNotNull(top?.view,
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { root -> views(root).filterIsInstance<RootForTest>().toList() }
        .flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text shown, in views and in Compose. */
    fun texts(): List<String> = roots().flatMap { root -> views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList() } +
        nodes().flatMap { it.texts() }

    /** Taps what shows [text] (or its nearest clickable parent), once the top screen's opening has ended. */
    fun tap(text: String, long: Boolean = false) {
        waitFor { (top as? BaseScreen)?.pushed != true }
        val node = nodes().firstOrNull { text in it.texts() && it.config.getOrNull(if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick) != null }
        if (node != null) {
            node.config[if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick].action!!.invoke()
        } else {
            var view: View? = roots().flatMap { views(it).toList() }.first { it is TextView && it.isShown && it.text.toString() == text }
            while (view != null && !(if (long) view.isLongClickable else view.isClickable)) view = view.parent as? View
            if (long) view!!.performLongClick() else view!!.performClick()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Whether what shows [text] can be tapped (a Compose node not disabled). */
    fun enabled(text: String): Boolean = nodes().any {
        text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in it.config
    }

    /** Types [text] into the first text field of the Compose content shown. */
    fun type(text: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /** Taps the clickable Compose node with no text on the row of the one whose text begins with [text] (the row's "more" icon). */
    fun tapIconBeside(text: String) {
        fun row() = nodes().firstOrNull { node -> node.texts().any { it.startsWith(text) } }
        waitFor { row() != null }
        val row = row()!!.boundsInRoot
        nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.texts().isEmpty() && it.boundsInRoot.center.y in row.top..row.bottom }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Taps the clickable Compose node with no text furthest right in the top bar of the screen (an icon such as "info"). */
    fun tapToolbarIcon() {
        waitFor { (top as? BaseScreen)?.pushed != true }
        nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.texts().isEmpty() && it.boundsInRoot.top < 300 }
            .maxBy { it.boundsInRoot.right }.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
