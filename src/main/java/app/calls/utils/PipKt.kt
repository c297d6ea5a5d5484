/*
 * Drives picture-in-picture for the call screen. Below API 31, leaving the app triggers PiP
 * through a user-leave-hint listener. From API 31, auto-enter params are set instead. Mode changes
 * are observed as Compose state. setPipParams adds a clamped aspect ratio plus microphone and
 * camera toggle buttons. Each listener registered inside a DisposableEffect is removed by a
 * matching disposable class, which must receive the same instance that was added.
 */
package app.calls.utils

import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import app.di6.ColorTokens
import app.extensions.android.findAppCompatActivity
import app.phone.isAtLeastS

private val squareRatio = Rational(1, 1)
/**
 * setPipParams clamps to between 1:2 and 2:1, so 16:9 stays 16:9, 3:1 becomes 2:1 and 1:3 becomes
 * 1:2.
 */
private val halfRatio = Rational(1, 2)
private val doubleRatio = Rational(2, 1)

// Enters PiP when the user leaves the app on Android 8.0 to 11
@Composable
private fun StartPipModeOnLeaveTillS() {
    // Outside API 26 to 30 nothing is registered, since API 31+ is handled by auto-enter in
    // pipOnLeave.
    if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
        return
    }

    val context = LocalContext.current

    DisposableEffect(context) {
        val action = {
            val activity = context.findAppCompatActivity()

            activity?.enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(squareRatio)
                    .build(),
            )

            Unit
        }

        // The same instance has to be passed when removing the listener
        val listener = Runnable {
            action()
        }

        // With no AppCompat activity found, no listener is added, and the dispose lookup finds
        // nothing to remove either.
        context.findAppCompatActivity()?.addOnUserLeaveHintListener(listener)

        // Disposal removes this same Runnable when the context changes or the effect leaves
        // composition.
        PipLeaveDisposable(context, listener)
    }
}

@Composable
fun Modifier.pipOnLeave(): Modifier {
    // Below Android 12
    if (!isAtLeastS()) {
        // Calling a composable only in one branch is stable here because the API level never
        // changes while the app runs.
        StartPipModeOnLeaveTillS()
        return this
    }

    // Android 12+
    val context = LocalContext.current
    // Auto-enter is switched off again when this leaves composition.
    DisposableEffect(context) {
        onDispose {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.findAppCompatActivity()?.setPictureInPictureParams(
                    PictureInPictureParams.Builder().setAutoEnterEnabled(false).build(),
                )
            }
        }
    }
    // Params are re-applied on every layout pass, keeping auto-enter switched on while this
    // modifier is attached.
    return this.onGloballyPositioned {
        val builder = PictureInPictureParams.Builder()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(true)
            builder.setAspectRatio(squareRatio)
        }

        context.findAppCompatActivity()?.setPictureInPictureParams(builder.build())
    }
}

@Composable
@Suppress("RestrictedApi")
fun rememberIsInPipMode(): Boolean {
    // There is no PiP below API 26, so the answer there is always false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return false
    }

    // Without an AppCompat activity it returns false and registers no observer.
    val activity = LocalContext.current.findAppCompatActivity() ?: return false
    // Seeded with the current mode so the first frame is right. Later changes come from the
    // observer and recompose any readers.
    val pipState = remember { mutableStateOf(activity.isInPictureInPictureMode) }

    DisposableEffect(activity) {
        val observer = Consumer<PictureInPictureModeChangedInfo> { info ->
            pipState.value = info.isInPictureInPictureMode
        }

        activity.addOnPictureInPictureModeChangedListener(observer)

        // Disposal unregisters this exact observer so it stops writing into the state after
        // leaving composition.
        PipModeListenerDisposable(activity, observer)
    }

    return pipState.value
}

/**
 * Enters PiP at once with a square ratio. Does nothing below API 26 or when no activity is found.
 */
fun enterPipMode(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val activity = context.findAppCompatActivity() ?: return

    activity.enterPictureInPictureMode(
        PictureInPictureParams.Builder()
            .setAspectRatio(squareRatio)
            .build(),
    )
}

/**
 * Updates the params the activity uses for PiP, pairing the clamped ratio with toggle buttons that
 * reflect the current audio and video state.
 */
fun setPipParams(
    context: Context,
    aspectRatio: Rational,
    isVideoEnabled: Boolean,
    isAudioEnabled: Boolean,
) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val activity = context.findAppCompatActivity() ?: return

    activity.setPictureInPictureParams(
        PictureInPictureParams
            .Builder()
            .setAspectRatio(aspectRatio.coerceIn(halfRatio, doubleRatio))
            .setActions(
                listOf(
                    context.createMicrophoneAction(isAudioEnabled),
                    context.createCameraAction(isVideoEnabled),
                ),
            )
            .build(),
    )
}

@RequiresApi(Build.VERSION_CODES.O)
private fun Context.createMicrophoneAction(isEnabled: Boolean): RemoteAction? {
    // Without the microphone permission no button is built and null is returned.
    if (!hasPermission(CallPermission.MICROPHONE)) {
        return null
    }

    // The action is the opposite of the current state: enabled audio offers the audio-off action,
    // so tapping toggles it.
    val action = if (isEnabled) {
        "com.belbero.calls.ACTION_AUDIO_OFF"
    } else {
        "com.belbero.calls.ACTION_AUDIO_ON"
    }

    // The icon follows the same inversion, showing the off icon while audio is on.
    val drawable = if (isEnabled) {
        ColorTokens.audioOffIcon
    } else {
        ColorTokens.audioOnIcon
    }

    val contentDescription = ""

    // The PendingIntent carries the action string chosen above.
    return RemoteAction(
        Icon.createWithResource(this, drawable),
        "",
        contentDescription,
        createServicePendingIntent(this, action),
    )
}


@RequiresApi(Build.VERSION_CODES.O)
private fun Context.createCameraAction(isEnabled: Boolean): RemoteAction? {
    // Without the camera permission no camera button is built.
    if (!hasPermission(CallPermission.CAMERA)) {
        return null
    }

    // Same inversion as the microphone action: enabled video offers the video-off action and icon.
    val action = if (isEnabled) {
        "com.belbero.calls.ACTION_VIDEO_OFF"
    } else {
        "com.belbero.calls.ACTION_VIDEO_ON"
    }

    val contentDescription = ""

    val drawable = if (isEnabled) {
        ColorTokens.videoOffIcon
    } else {
        ColorTokens.videoOnIcon
    }

    return RemoteAction(
        Icon.createWithResource(this, drawable),
        "",
        contentDescription,
        createServicePendingIntent(this, action),
    )
}
