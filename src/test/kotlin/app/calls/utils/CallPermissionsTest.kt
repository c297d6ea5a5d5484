package app.calls.utils

import android.Manifest
import app.datastore2.SimpleDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The call setup's microphone and camera choices: kept in the store, counted only while the system grant holds. */
@RunWith(RobolectricTestRunner::class)
class CallPermissionsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() {
        scope.cancel()
    }

    @Test
    fun aStoredChoiceCountsOnlyWithTheGrant() = runBlocking {
        val store = SimpleDataStore(context, Json, scope)
        store.setPermissionEnabled(CallPermission.MICROPHONE, true)
        store.setPermissionEnabled(CallPermission.CAMERA, false)

        // Denied by the system: the stored "on" does not count.
        assertFalse(store.getPermissionEnabled(CallPermission.MICROPHONE, context))

        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        assertTrue(store.getPermissionEnabled(CallPermission.MICROPHONE, context))
        assertFalse(store.getPermissionEnabled(CallPermission.CAMERA, context))

        // The permission results come back by their system names.
        assertEquals(CallPermission.CAMERA, CallPermission.fromPermission(Manifest.permission.CAMERA))
    }
}
