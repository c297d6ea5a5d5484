package app.startup

import android.os.Looper
import app.di4.StubApi
import com.belbero.model.bootstrap.IdToken
import com.belbero.pachca.MainActivity
import com.bluelinelabs.conductor.Router
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import promo.PromoScreen
import testing.createManifestProviders

/**
 * A signed-out start, again and again: the launcher activity's splash finds no session, and its
 * add-account result (which can come while the splash's own screen change still runs) opens the
 * welcome promo every time.
 */
@RunWith(RobolectricTestRunner::class)
class SignedOutStartTest {

    private val api = StubApi()

    @After
    fun stop() {
        api.scope.cancel()
        api.stop()
    }

    @Test
    fun everySignedOutStartReachesThePromo() {
        api.koin(IdToken())
        val app = RuntimeEnvironment.getApplication()
        // As the system would: the manifest's content providers (Firebase's).
        createManifestProviders(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Frames come as the test's clock moves (see SignedInStartTest).
        ShadowChoreographer.setPaused(true)
        repeat(20) { start ->
            val controller = Robolectric.buildActivity(MainActivity::class.java, launch)
            val activity = controller.setup().get()
            val router = activity.javaClass.superclass.getDeclaredMethod("getRouter").let {
                it.isAccessible = true
                it.invoke(activity) as Router
            }
            fun promo() = (router.backstack.lastOrNull()?.controller as? PromoScreen)?.takeIf { it.isAttached }
            val end = System.nanoTime() + 30_000_000_000
            while (promo() == null && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(5)
            }
            assertTrue("start ${start + 1}: ${router.backstack.map { it.controller }}", promo() != null)
            controller.pause().stop().destroy()
        }
    }
}
