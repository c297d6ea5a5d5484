package testing

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * For tests (a Robolectric plugin, named in META-INF/services): all tests run on one main thread, and
 * AnimationUtils keeps, per thread, the last time it reported outside a frame. Within a frame it answers the later
 * of the frame's time and that one, and each test's clock starts again near zero: a time left by an earlier test
 * (minutes on) is the animation time of every frame until a call outside a frame reports anew. An animation started
 * and stepped in frames meanwhile (a bottom sheet's settle) never moves on. Before each test, this forgets that time.
 */
class AnimationClockReset : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        val loader = Thread.currentThread().contextClassLoader
        val utils = Class.forName("android.view.animation.AnimationUtils", false, loader)
        val state = (utils.getDeclaredField("sAnimationState").apply { isAccessible = true }.get(null) as ThreadLocal<*>).get()
        state!!.javaClass.getDeclaredField("lastReportedTimeMillis").apply { isAccessible = true }.setLong(state, 0)
    }
}
