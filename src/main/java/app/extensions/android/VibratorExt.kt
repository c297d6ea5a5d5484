/*
 * Gets the device vibrator and fires a one-shot vibration, choosing the VibratorManager and
 * VibrationEffect APIs on newer platform levels and the legacy service and calls otherwise.
 */
package app.extensions.android

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.phone.isAtLeastOreo
import app.phone.isAtLeastS

fun Context.getVibrator(): Vibrator =
    if (isAtLeastS()) {
        val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                as VibratorManager
        vibratorManager.defaultVibrator
    } else {
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

fun Vibrator.vibrateCompat(milliseconds: Long, amplitude: Int) =
    if (isAtLeastOreo()) {
        vibrate(VibrationEffect.createOneShot(milliseconds, amplitude))
    } else {
        // The amplitude is ignored on this path, because the legacy call takes only a duration.
        vibrate(milliseconds)
    }
