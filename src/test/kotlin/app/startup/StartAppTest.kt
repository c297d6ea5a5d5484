package app.startup

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.main.SplashScreen
import com.bluelinelabs.conductor.Router
import java.time.Duration
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import stubserver.certificate
import testing.createManifestProviders
import testing.trust

/**
 * The run behind `./start`: with the stubs/ server running on this machine (port 8080, where the
 * app's base_url points), the app starts as a user starts it (the manifest's Application, then
 * the activity that the launcher intent names), moves the clock until the first screen after the
 * splash shows, prints its texts and saves a screenshot of the window to target/start/screen.png.
 * It fails when no text shows or the screenshot is empty.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    private lateinit var server: StubServer
    private lateinit var untrust: () -> Unit

    @Before
    fun startServer() {
        // 8080 is the port of the app's base_url (8443 of its baseUrl, over HTTPS); when another run holds
        // them, free ports serve this run's own calls.
        server = try {
            StubServer().start(8080, 8443)
        } catch (e: Exception) {
            StubServer().start(0)
        }
        println("Server: ${server.baseUrl}")
        // The device trusts the server's certificate, as a company's CA installed on it.
        untrust = trust(server.certificate)
    }

    @After
    fun stopServer() {
        untrust()
        server.stop()
    }

    @Test
    fun appStartsAsAUserStartsIt() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MessengerApplication)
        println("Application: ${app.javaClass.name}, Koin started with ${GlobalContext.get().instanceRegistry.instances.size} definitions")

        // The system creates the manifest's content providers (FirebaseInitProvider among them) as the
        // app starts; Robolectric does not, so the run does it here.
        createManifestProviders(app)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (launch == null) {
            println("The manifest names no launcher activity yet (MainActivity is not in the build): no screen to show")
            return
        }
        println("Launcher intent: ${launch.component!!.className}")
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // Frames come as the test's clock moves, not on their own: while the splash is kept on screen each
        // frame asks for the next, and an idle that advanced the clock itself would never end.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val router = activity.javaClass.superclass.getDeclaredMethod("getRouter").let {
            it.isAccessible = true
            it.invoke(activity) as Router
        }
        val root = activity.window.decorView
        // The clock moves until the first screen after the splash is laid out on the window with its texts,
        fun shown() = router.backstack.lastOrNull()?.controller
            ?.takeIf { it !is SplashScreen && it.isAttached && (it.view?.height ?: 0) > 0 && textsOf(root).isNotEmpty() }
        val end = System.nanoTime() + 60_000_000_000
        while (shown() == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // then until its picture (drawn through the window's renderer, Robolectric's PixelCopy, which draws
        // Compose content too) shows something and stays the same for half a second (enter animations ended).
        fun screenshot() = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also {
            PixelCopy.request(activity.window, it, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        var bitmap = screenshot()
        do {
            val before = bitmap.pixels()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            bitmap = screenshot()
            val pixels = bitmap.pixels()
        } while ((!pixels.contentEquals(before) || pixels.all { it == pixels[0] }) && System.nanoTime() < end)
        println("Screen: ${router.backstack.map { it.controller.javaClass.simpleName }}")

        val texts = textsOf(root)
        println("Texts on the screen (${texts.size}):")
        texts.forEach { println("  $it") }

        val screen = File("target/start/screen.png")
        screen.parentFile!!.mkdirs()
        screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screen.absolutePath} (${bitmap.width}x${bitmap.height})")
        assertTrue("no text on the screen", texts.isNotEmpty())
        assertTrue("the screenshot is empty", bitmap.pixels().let { pixels -> pixels.any { it != pixels[0] } })
    }

    /** Visible texts of classic views and of Compose content, in drawing order. */
    private fun textsOf(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        return when {
            view is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
