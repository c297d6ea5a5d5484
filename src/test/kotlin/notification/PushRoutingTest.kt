/*
 * Routes pushes without the app's own Koin graph. Before each test Koin starts with
 * notificationModule and two test bridges, info and raw, gathered into a BridgeRegistry. Each push
 * is wrapped as a ReceivedMessage and dispatched through the Koin in GlobalContext. The info
 * bridge records category and text of what it handles, and the raw bridge keeps payloads of
 * RawMessage commands.
 */
package notification

import app.notification.DataCommand
import app.notification.NotificationHandler
import app.notification.RawMessage
import app.notification.notificationModule
import bridge.Bridge
import bridge.BridgeCommand
import bridge.BridgeRegistry
import bridge.dispatchAsync
import kotlinx.coroutines.runBlocking
import messaging.ReceivedMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/**
 * A received push goes through the notification module's handler to the bridge of its category.
 */
@RunWith(RobolectricTestRunner::class)
// A plain Application: this test starts Koin with its own modules instead of the app's.
@Config(application = android.app.Application::class)
class PushRoutingTest {

    /**
     * Registered as the info bridge; INFO is the only category its isCategoryEnabled accepts.
     */
    private val info = RecordingHandler("INFO")
    /**
     * Payloads taken by the raw bridge, in arrival order.
     */
    private val raw = mutableListOf<Any>()

    @Before
    fun start() {
        // Koin is started here and stopped in stop(), since startKoin fails while another Koin is
        // running.
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(notificationModule, module {
                single<Bridge>(named("info")) { info }
                single<Bridge>(named("raw")) {
                    object : Bridge {
                        override fun accepts(command: BridgeCommand) = command is RawMessage
                        override suspend fun handle(command: BridgeCommand) {
                            raw += (command as RawMessage).rawMessage
                        }
                    }
                }
                // The registry holds every Bridge defined in Koin, here the info and raw ones.
                single { BridgeRegistry().also { registry -> getAll<Bridge>().forEach(registry::register) } }
            })
        }
    }

    @After
    fun stop() = stopKoin()

    private fun receive(data: Map<String, String>, rawMessage: Any = "raw") = runBlocking {
        ReceivedMessage(data, rawMessage).dispatchAsync(GlobalContext.get())
    }

    @Test
    fun pushReachesTheBridgeOfItsCategoryAndUnknownCategoriesShowAsInfo() {
        receive(mapOf("category" to "INFO", "text" to "first"))
        // An unknown category is still expected at the INFO handler.
        receive(mapOf("category" to "SOMETHING_NEW", "text" to "second"))
        // With no category the push is expected at the raw bridge, carrying its raw message.
        receive(mapOf("text" to "no category"), rawMessage = "payload")

        assertEquals(listOf("INFO:first", "INFO:second"), info.shown)
        assertEquals(listOf<Any>("payload"), raw)
    }

    private class RecordingHandler(private val category: String) : NotificationHandler {
        val shown = mutableListOf<String>()
        override fun clearAll() = Unit
        /**
         * Compares the asked category with the one given to the constructor.
         */
        override fun isCategoryEnabled(category: String) = category == this.category
        override suspend fun processData(data: Map<String, String>) {
            shown += "${data["category"]}:${data["text"]}"
        }
    }
}
