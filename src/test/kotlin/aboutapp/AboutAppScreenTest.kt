/*
 * Launches a bare ComponentActivity and hosts the about screen in a Conductor router. It reads the
 * rows through merged Compose semantics, checks the version text and clicks the terms row. It then
 * polls for the view intent that the click starts. The activity controller is kept in a field so
 * teardown can pause, stop and destroy it.
 */
package aboutapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import java.time.Duration
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.createManifestProviders

/**
 * The about screen (the profile tab's "about" row): it shows the app's version, and its terms row
 * opens the terms page that the remote config names (its default here) in the browser.
 */
@RunWith(RobolectricTestRunner::class)
class AboutAppScreenTest {

    /**
     * Stays null until the test builds the activity, in which case teardown does nothing.
     */
    private var launched: ActivityController<ComponentActivity>? = null

    @After
    fun stop() {
        launched?.pause()?.stop()?.destroy()
    }

    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun termsRowOpensTheTermsPage() {
        val application = RuntimeEnvironment.getApplication()
        // As in StartAppTest: the system would create the manifest's content providers (Firebase's, for the remote config).
        createManifestProviders(application)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).also { launched = it }
        val activity = controller.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(AboutAppScreen()))
        // One second of looper time lets the screen attach and compose. After that the semantics
        // tree is read once, as a snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val nodes = composeRoot(container)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        fun text(node: SemanticsNode) =
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()
        // The expected version comes from the package manager, so the test follows the build's
        // versionName.
        val version = application.packageManager.getPackageInfo(application.packageName, 0).versionName!!
        assertNotNull(nodes.map(::text).toString(), nodes.firstOrNull { text(it).contains(version) })
        // Requires both the terms text and a click action, so a label without a click handler is
        // not picked.
        val terms = nodes.first { text(it).contains(application.getString(app.R.string.about_app_terms)) && SemanticsActions.OnClick in it.config }
        terms.config[SemanticsActions.OnClick].action!!.invoke()

        // The link is read from the remote config off the main thread, then opened.
        var opened: Intent? = null
        // A one-minute real-time deadline for the off-main-thread read. Each pass advances the
        // looper 50 ms and takes the application's next started activity.
        val end = System.currentTimeMillis() + 60_000
        while (opened == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            opened = shadowOf(application).nextStartedActivity
        }
        // A missing intent also fails here, because null is compared against ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, opened?.action)
        assertEquals(Uri.parse("https://www.company.example/legal"), opened?.data)
    }
}
