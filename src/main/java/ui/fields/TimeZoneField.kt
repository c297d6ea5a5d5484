/*
 * Shows the current local time in the time zone whose ID is the field's key, with an icon and a
 * "local time" caption. The key is resolved to a Joda DateTimeZone once per key. An unrecognised
 * ID becomes null, so the time text stays null. A produceState coroutine re-formats the time every
 * 30 seconds while the composable stays in composition, starting from a value formatted on first
 * composition. LoadingText displays the result with a marquee so long strings scroll instead of
 * being cut off.
 */
package ui.fields

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.ui.compose.LoadingText
import app.phone.formatZoned
import app.profile.ListFieldData
import app.ui.chips.showVectorIcon
import kotlinx.coroutines.delay
import logging.Logger
import org.joda.time.DateTimeZone
import kotlin.time.Duration.Companion.seconds

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TimeZoneField(
    fieldData: ListFieldData,
    modifier: Modifier = Modifier,
) {

    val context = LocalContext.current

    // DateTimeZone.forID throws for IDs it does not recognise. The catch turns that into a null
    // zone, and remembering by key means the lookup reruns only when the key changes.
    val zone = remember(fieldData.key) {
        try {
            DateTimeZone.forID(fieldData.key)
        } catch (e: Exception) {

            e.printStackTrace()

            Logger.d(e)

            null

        }
    }

    // Formatting up front gives produceState a real initial value, so the first frame shows the
    // time without waiting for the coroutine's first pass.
    val defaultName = remember { zone?.let { it.formatZoned(context) } }

    // Refresh the local time every 30 seconds
    val localTime = produceState(initialValue = defaultName) {
        // The loop ends only when produceState cancels its coroutine as the composable leaves
        // composition. Each pass formats first and then sleeps, so the first refresh runs at once.
        while (true) {
            value = zone?.let { it.formatZoned(context) }
            delay(30.seconds)
        }
    }

    // IntrinsicSize.Min limits the row's height to its children's minimum intrinsic height, which
    // keeps the icon and the two text lines vertically centred together.
    Row(
        modifier = modifier
            .padding(16.dp)
            .height(IntrinsicSize.Min)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {

        showVectorIcon(
            iconRes = R.drawable.ic_time_zone,
            contentDescription = null,
            modifier = Modifier.padding(end = 16.dp)
        )

        Column {
            LoadingText(
                text = localTime.readLocalTime(),
                modifier = Modifier.basicMarquee(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )

            Text(
                text = stringResource(R.string.local_time),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

    }

}

/**
 * Reading value during composition subscribes the caller, so each 30-second update triggers a
 * recomposition of the time text.
 */
private fun State<String?>.readLocalTime() = value
