/*
 * Checks under Robolectric that the running application is MessengerApplication and that the
 * global Koin container already serves a DataMap entry and the "push" Bridge binding from the
 * started modules.
 */
package app.startup

import bridge.Bridge
import messaging.DataMap
import notification.NotificationCommandHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The manifest's Application starts Koin with the app's modules, the way a user's launch does.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun manifestApplicationStartsKoinWithTheAppModules() {
        assertTrue(RuntimeEnvironment.getApplication() is MessengerApplication)

        // GlobalContext.get() throws when Koin was never started, so this line alone fails the
        // test if the Application did not start it.
        val koin = GlobalContext.get()
        assertEquals(55490, koin.get<DataMap>().values["android_min_version_code"])
        assertTrue(koin.get<Bridge>(named("push")) is NotificationCommandHandler)
    }
}
