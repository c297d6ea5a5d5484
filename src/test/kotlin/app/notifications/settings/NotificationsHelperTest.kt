/*
 * Replaces the push token provider and a "clear" Bridge in the running Koin with recorders that
 * append to a shared events list. helper.initialize runs first and must record nothing.
 * onPermissionResult with POST_NOTIFICATIONS granted must then record the clear before the enable.
 * Each call runs inside coroutineScope, which returns only once every coroutine the helper
 * launched in it has finished, so the events are complete before each assertion.
 */
package app.notifications.settings

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import bridge.Bridge
import bridge.BridgeCommand
import app.notification.ClearAllCommand
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import messaging.PushTokenProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

/**
 * Push is switched on only once POST_NOTIFICATIONS is granted: then the notifications are cleared
 * first and the push token provider is enabled.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsHelperTest {

    /**
     * Shared by both recorders, so its order shows which came first.
     */
    private val events = mutableListOf<String>()

    @Before
    fun recordPushSwitches() {
        // Loaded before each test into the Koin started by the app, so the helper resolves these
        // recorders.
        loadKoinModules(module {
            single<PushTokenProvider> {
                object : PushTokenProvider {
                    override suspend fun fetchToken(): String? = null
                    override fun getToken(): String? = null
                    /**
                     * Records each value, so a disable would show up as "enabled=false".
                     */
                    override fun setEnabled(value: Boolean) { events += "enabled=$value" }
                    override fun bindActivity(activity: Activity?) = Unit
                }
            }
            single<Bridge>(named("clear")) {
                object : Bridge {
                    /**
                     * Matches ClearAllCommand by identity only.
                     */
                    override fun accepts(command: BridgeCommand) = command === ClearAllCommand
                    override suspend fun handle(command: BridgeCommand) { events += "clearAll" }
                }
            }
        })
    }

    @Test
    fun pushIsEnabledOnlyAfterTheNotificationPermissionIsGranted() = runBlocking {
        val helper = NotificationsHelperImpl()

        coroutineScope { helper.initialize(this) }
        assertEquals(emptyList<String>(), events)

        coroutineScope {
            helper.onPermissionResult(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        assertEquals(listOf("clearAll", "enabled=true"), events)
    }
}
