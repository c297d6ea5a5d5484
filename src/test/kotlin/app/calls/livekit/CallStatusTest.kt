/*
 * Checks the AudioDevice extensions behind the speaker control: isActive, iconRes and describe. An
 * earpiece and a null device both count as off and yield the same icon. A speakerphone and any
 * headset count as on. Labels come from string resources, except for headsets.
 */
package app.calls.livekit

import app.R
import com.twilio.audioswitch.AudioDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The speaker control's state: which audio device lights it up, its icon and its label. */
@RunWith(RobolectricTestRunner::class)
class CallStatusTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun onlyTheEarpieceOrNoDeviceLeavesTheSpeakerButtonOff() {
        val earpiece = AudioDevice.Earpiece()
        assertFalse(earpiece.isActive())
        // A null device is accepted by all three extensions and reads as off.
        assertFalse((null as AudioDevice?).isActive())
        assertEquals(earpiece.iconRes(), (null as AudioDevice?).iconRes())
        // The label is compared with the resolved string rather than a resource id, because
        // describe returns text.
        assertEquals(context.getString(R.string.call_audio_earpiece), earpiece.describe(context))

        val speaker = AudioDevice.Speakerphone()
        assertTrue(speaker.isActive())
        assertEquals(R.drawable.ic_call_audio_speaker, speaker.iconRes())
        assertEquals(context.getString(R.string.call_audio_speaker), speaker.describe(context))

        // Headsets share one icon and are named by the device itself.
        val buds = AudioDevice.BluetoothHeadset("Buds")
        assertTrue(buds.isActive())
        assertEquals(AudioDevice.WiredHeadset().iconRes(), buds.iconRes())
        assertEquals("Buds", buds.describe(context))
    }
}
