package app.startup

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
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
import testing.createManifestProviders

/**
 * The run behind `./start`: with the stubs/ server running on this machine (port 8080, where the
 * app's base_url points), the app starts as a user starts it (the manifest's Application, then
 * the activity that the launcher intent names), prints the texts the screen shows and saves a
 * screenshot to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    private lateinit var server: StubServer

    @Before
    fun startServer() {
        // 8080 is the port of the app's base_url; when another run holds it, a free port serves
        // this run's own calls.
        server = try {
            StubServer().start(8080)
        } catch (e: Exception) {
            StubServer().start(0)
        }
        println("Server: ${server.baseUrl}")
    }

    @After
    fun stopServer() = server.stop()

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
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        val texts = textsOf(root)
        println("Texts on the screen (${texts.size}):")
        texts.forEach { println("  $it") }

        val screen = File("target/start/screen.png")
        screen.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screen.absolutePath}")
        assertTrue(screen.length() > 0)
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
