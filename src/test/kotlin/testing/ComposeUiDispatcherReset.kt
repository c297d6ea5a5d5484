package testing

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * For tests (a Robolectric plugin, named in META-INF/services): all tests run in one JVM, and
 * Compose's main-thread dispatcher (AndroidUiDispatcher.Main, which also runs GlobalSnapshotManager,
 * the recomposers and their frame clocks) is made once for the process. It marks a dispatch as
 * scheduled while its Handler message or Choreographer frame callback is pending. A test that ends
 * with one pending (a screen still loading or animating) leaves it marked, and Robolectric empties
 * the main looper and the choreographer before the next test: the dispatcher then never posts
 * again, so no later test's Compose content recomposes after a state change (a sheet shown from a
 * click never opens). Before each test's loopers are reset, this clears the two marks, so the next
 * dispatch posts anew and also runs the work left queued.
 */
class ComposeUiDispatcherReset : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        // The sandbox's own copy of the class, through its class loader; not made here if no test has made it.
        val loader = Thread.currentThread().contextClassLoader
        val dispatcherClass = try {
            Class.forName("androidx.compose.ui.platform.AndroidUiDispatcher", false, loader)
        } catch (e: ClassNotFoundException) {
            return
        }
        val main = dispatcherClass.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
        val lazyClass = Class.forName("kotlin.Lazy", false, dispatcherClass.classLoader)
        if (lazyClass.getMethod("isInitialized").invoke(main) != true) return
        val context = lazyClass.getMethod("getValue").invoke(main)
        val contextClass = Class.forName("kotlin.coroutines.CoroutineContext", false, dispatcherClass.classLoader)
        val keyClass = Class.forName("kotlin.coroutines.CoroutineContext\$Key", false, dispatcherClass.classLoader)
        val interceptorKey = Class.forName("kotlin.coroutines.ContinuationInterceptor", false, dispatcherClass.classLoader)
            .getField("Key").get(null)
        val dispatcher = contextClass.getMethod("get", keyClass).invoke(context, interceptorKey) ?: return

        fun field(name: String) = dispatcherClass.getDeclaredField(name).apply { isAccessible = true }
        synchronized(field("lock").get(dispatcher)) {
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
    }
}
