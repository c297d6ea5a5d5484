package testing

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * For tests (a Robolectric plugin, named in META-INF/services): all tests run in one JVM, and
 * androidx.startup's AppInitializer and lifecycle-process's ProcessLifecycleOwner are made once for
 * the process. The first test whose app created the manifest's InitializationProvider would keep
 * them: later apps' activities would never reach ProcessLifecycleOwner (its initializer runs once),
 * and its state and observers would be the earlier test's. Before each test's app is made, this
 * forgets the AppInitializer and puts ProcessLifecycleOwner back as a new process has it; and it
 * forgets the app's image loader (`imageloading.ImageLoaders`, made once a process with the parts
 * of the Koin of its time), so this test's app makes its own.
 */
class ProcessLifecycleReset : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        val loader = Thread.currentThread().contextClassLoader
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

        val initializer = Class.forName("androidx.startup.AppInitializer", false, loader)
        field(initializer, "sInstance").set(null, null)

        val ownerClass = Class.forName("androidx.lifecycle.ProcessLifecycleOwner", true, loader)
        val owner = field(ownerClass, "newInstance").get(null)
        val lifecycleOwner = Class.forName("androidx.lifecycle.LifecycleOwner", false, loader)
        val registry = Class.forName("androidx.lifecycle.LifecycleRegistry", false, loader)
            .getConstructor(lifecycleOwner).newInstance(owner)
        field(ownerClass, "registry").set(owner, registry)
        field(ownerClass, "startedCounter").setInt(owner, 0)
        field(ownerClass, "resumedCounter").setInt(owner, 0)
        field(ownerClass, "pauseSent").setBoolean(owner, true)
        field(ownerClass, "stopSent").setBoolean(owner, true)
        field(ownerClass, "handler").set(owner, null)

        val images = Class.forName("imageloading.ImageLoaders", true, loader)
        (field(images, "loaderRef").get(null) as java.util.concurrent.atomic.AtomicReference<*>).set(null)
    }
}
