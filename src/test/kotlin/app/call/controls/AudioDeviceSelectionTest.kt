package app.call.controls

import androidx.compose.runtime.mutableStateOf
import app.calls.utils.AudioDeviceListeners
import app.calls.utils.audioDeviceListeners
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The speaker control's selected device: the call service installs AudioDeviceListeners on the
 * room's audio switch, and the control's listener follows the switch until it is disposed.
 */
@RunWith(RobolectricTestRunner::class)
class AudioDeviceSelectionTest {

    @Test
    fun selectedDeviceFollowsTheAudioSwitchUntilDisposed() {
        val handler = AudioSwitchHandler(RuntimeEnvironment.getApplication())
        handler.audioDeviceChangeListener = AudioDeviceListeners()
        // The devices' constructors are internal to the audio switch library.
        val earpiece = AudioDevice.Earpiece::class.java.getConstructor().newInstance()
        val speaker = AudioDevice.Speakerphone::class.java.getConstructor().newInstance()

        val selected = mutableStateOf<AudioDevice?>(null)
        val listener = DeviceChangeListener(selected)
        handler.audioDeviceListeners!!.addListener(listener)
        val effect = DeviceEffectHandle(handler, listener)

        handler.audioDeviceChangeListener!!.invoke(listOf(earpiece, speaker), speaker)
        assertSame(speaker, selected.value)

        effect.dispose()
        handler.audioDeviceChangeListener!!.invoke(listOf(earpiece, speaker), earpiece)
        assertSame(speaker, selected.value)
    }

    @Test
    fun aPlainListenerOnTheSwitchGivesNoListenerSet() {
        val handler = AudioSwitchHandler(RuntimeEnvironment.getApplication())
        handler.audioDeviceChangeListener = { _, _ -> }
        assertNull(handler.audioDeviceListeners)
    }
}
