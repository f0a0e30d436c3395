package app.config

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Turns the rotation vector, or the accelerometer and the magnetic field together, into the
 * direction the device points at, in whole degrees from north. Who registers it sets
 * [listeningFactor] to 1 while it listens and to 0 when it stops.
 */
class CompassSensor(context: Context) : SensorEventListener {
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val accelerometerSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    val magneticSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    val rotationSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    var onDirectionChanged: ((Int) -> Unit)? = null
    var listeningFactor = 0.0f

    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    override fun onSensorChanged(event: SensorEvent) {
        // Events that arrive while nobody listens are dropped.
        if (listeningFactor == 0.0f) return
        // A 3x3 rotation matrix, filled by whichever branch runs.
        val rotation = FloatArray(9)
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> SensorManager.getRotationMatrixFromVector(rotation, event.values)
            else -> {
                // Any type other than the accelerometer is stored as the magnetic reading.
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone()
                else geomagnetic = event.values.clone()
                // The rotation vector, where the device has one, already gives the direction
                if (rotationSensor != null) return
                // Both readings must have arrived at least once; until then nothing is reported.
                val g = gravity ?: return
                val m = geomagnetic ?: return
                // False means no usable matrix could be built from the readings, and nothing is
                // reported.
                if (!SensorManager.getRotationMatrix(rotation, null, g, m)) return
            }
        }
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        val degrees = Math.toDegrees(orientation[0].toDouble())
        // The azimuth runs from -180 to 180 degrees; adding 360 and taking the remainder gives 0
        // to 359, e.g. -90 gives 270, and 359.6 rounds to 360, which gives 0.
        onDirectionChanged?.invoke((Math.round(degrees + 360) % 360).toInt())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        /**
         * Either the rotation vector or the accelerometer and magnetometer pair is enough.
         */
        fun isAvailable(compass: CompassSensor) =
            compass.rotationSensor != null || (compass.accelerometerSensor != null && compass.magneticSensor != null)
    }
}
