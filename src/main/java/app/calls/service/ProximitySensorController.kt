/*
 * Blanks the screen while something is close to the proximity sensor during a call and reports
 * each near/far change to a callback. The wake lock, sensor and listener are created lazily on
 * first use. setActive(true) acquires the proximity wake lock and registers the listener, while
 * setActive(false) and release() undo both. Any piece the device lacks, such as a system service,
 * the wake lock level or the sensor, is skipped without error.
 */
package app.calls.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import androidx.core.content.getSystemService

internal class ProximitySensorController(
    context: Context,
    private val onProximityChange: (Boolean) -> Unit
) {
    private val powerManager = context.getSystemService<PowerManager>()
    private val sensorManager = context.getSystemService<SensorManager>()

    private val proximityWakeLock = lazy { createWakeLock() }
    private val proximitySensor = lazy { createProximitySensor() }
    private val sensorListener = lazy { createSensorListener() }

    private fun getProximitySensor(): Sensor? {
        return proximitySensor.value
    }

    private fun getSensorListener(): ProximityListener {
        return sensorListener.value
    }

    private fun getWakeLock(): WakeLock? {
        return proximityWakeLock.value
    }

    private fun createProximitySensor(): Sensor? {
        return sensorManager?.getDefaultSensor(proximityType)
    }

    private fun createSensorListener(): ProximityListener {
        return ProximityListener(onProximityChange)
    }

    /**
     * Returns null when the power manager is absent or the proximity screen-off level is
     * unsupported, and setActive then skips the wake lock.
     */
    private fun createWakeLock(): WakeLock? {
        val powerManager = powerManager ?: return null
        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            return powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "com.example.calls::CallProximityWakeLock"
            )
        }
        return null
    }

    /**
     * The isHeld checks let repeated calls with the same value pass safely: wake locks are
     * reference-counted by default, so a second acquire would otherwise need a second release.
     */
    fun setActive(active: Boolean) {
        getWakeLock()?.let { wakeLock ->
            if (active) {
                if (!wakeLock.isHeld) {
                    wakeLock.acquire()
                }
            } else {
                if (wakeLock.isHeld) {
                    wakeLock.release()
                }
            }
        }
        getProximitySensor()?.let { sensor ->
            if (active) {
                sensorManager?.registerListener(
                    sensorListener.value,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
            } else {
                sensorManager?.unregisterListener(sensorListener.value)
            }
        }
    }

    fun release() {
        // The isInitialized checks avoid creating a wake lock or listener only to release it.
        if (proximityWakeLock.isInitialized()) {
            val wakeLock = getWakeLock()
            if (wakeLock != null && wakeLock.isHeld) {
                wakeLock.release()
            }
        }
        if (sensorListener.isInitialized()) {
            sensorManager?.unregisterListener(getSensorListener())
        }
    }

    companion object {
        const val proximityType = Sensor.TYPE_PROXIMITY
    }

    private class ProximityListener(
        private val onProximityChange: (Boolean) -> Unit
    ) : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val distance = event.values[0]
            // Near means any reading below the sensor's maximum range; with a 5.0 maximum, 0.0
            // reports true and 5.0 reports false.
            val isNear = distance < event.sensor.maximumRange
            onProximityChange(isNear)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }
}
