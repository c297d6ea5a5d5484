package audio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.calls.livekit.describe
import app.calls.livekit.iconRes
import com.twilio.audioswitch.AudioDevice

/** One audio output of the call's device sheet: its icon, its name, and a mark on the one in use. */
@Composable
fun AudioDeviceRow(device: AudioDevice, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(device.iconRes()), contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
        Text(
            text = device.describe(LocalContext.current),
            modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
        RadioButton(selected = selected, onClick = onClick)
    }
}
