package others.screen

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper's tasks until [done] holds (view models resume on Dispatchers.Main, whose
 * tasks Robolectric runs only when the looper is idled); fails after [timeoutMillis].
 */
fun awaitMain(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * The socket client's event handler, which the app binds in app.di4's appModule only once
 * SocketHandler compiles (not in the build yet): one that does nothing, so the socket client that
 * the notification settings repository listens on can be made.
 */
fun loadSocketEventHandler() = org.koin.core.context.loadKoinModules(org.koin.dsl.module {
    single<com.belbero.socket.SocketEventHandler> {
        object : com.belbero.socket.SocketEventHandler {
            override fun start() = Unit
            override suspend fun handleEvent(event: com.belbero.socket.model.NotificationEvent) = Unit
            override fun stop() = Unit
        }
    }
})
