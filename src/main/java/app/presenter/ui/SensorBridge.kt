/*
 * Connects Android motion sensors and a compass helper to the web page through event scripts sent
 * with evaluateJavascript. Each start method first sends its reply, then registers a listener if
 * the hardware exists. The two motion listeners and the compass callback send each reading as its
 * own event. Each stop method unregisters its listener and always replies true. The SensorManager
 * and compass are created lazily and kept, so every call shares them.
 */
package app.presenter.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.config.CompassSensor
import com.garmevia.ui.main.GarmeviaActivity
import org.json.JSONObject
import web.bridge.SensorBridgeApi
import web.bridge.WebEventBuilder

/**
 * Bridges device motion sensors and the compass to the web page: each start or stop call answers
 * with an GarmeViaWebAppEvent carrying the caller's request_id, and readings are pushed as further
 * events of the same name.
 */
class SensorBridge(
    private val activity: GarmeviaActivity,
    private val evaluateJavascript: (script: String) -> Unit,
) : SensorBridgeApi {

    /**
     * Looked up on the first start or stop call. After that, the same manager is used for every
     * registration and unregistration.
     */
    private val sensorManager by lazy {
        activity.getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager
    }

    // null when the device cannot provide a compass
    private val compass by lazy {
        // Built and checked only once. If the check fails, the cached null stays, and every later
        // compass call takes the "result false" path.
        CompassSensor(activity).takeIf { CompassSensor.isAvailable(it) }
    }

    /**
     * Sends every accelerometer sample as a JSON object such as {"x":0.1,"y":9.8,"z":0.2}.
     * Accuracy changes are ignored.
     */
    private val accelerometerListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            val data = JSONObject().apply {
                put("x", x); put("y", y); put("z", z)
            }
            val script = WebEventBuilder.buildEventScript("GarmeViaWebAppOnAccelerometerChange", data.toString())
            evaluateJavascript(script)
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Uses the same x, y, z format as the accelerometer listener, under its own event name.
     */
    private val gyroscopeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            val data = JSONObject().apply {
                put("x", x); put("y", y); put("z", z)
            }
            val script = WebEventBuilder.buildEventScript("GarmeViaWebAppOnGyroscopeChange", data.toString())
            evaluateJavascript(script)
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * The reply goes out before registration. If there is no default accelerometer, the reply is
     * false and nothing is registered. interval goes straight to registerListener, which accepts
     * either a SENSOR_DELAY constant or a period in microseconds.
     */
    override fun startAccelerometer(requestId: String, interval: Int) {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val data = JSONObject().apply {
            put("request_id", requestId)
            put("result", sensor != null)
        }
        evaluateJavascript(
            WebEventBuilder.buildEventScript("GarmeViaWebAppStartAccelerometer", data.toString())
        )
        if (sensor != null) {
            sensorManager.registerListener(accelerometerListener, sensor, interval)
        }
    }

    /**
     * Replies true even when nothing was registered. unregisterListener with only the listener
     * removes it from all sensors.
     */
    override fun stopAccelerometer(requestId: String) {
        val data = JSONObject().apply {
            put("request_id", requestId)
            put("result", true)
        }
        evaluateJavascript(
            WebEventBuilder.buildEventScript("GarmeViaWebAppStopAccelerometer", data.toString())
        )
        sensorManager.unregisterListener(accelerometerListener)
    }

    override fun startGyroscope(requestId: String, interval: Int) {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val data = JSONObject().apply {
            put("request_id", requestId)
            put("result", sensor != null)
        }
        evaluateJavascript(
            WebEventBuilder.buildEventScript("GarmeViaWebAppStartGyroscope", data.toString())
        )
        if (sensor != null) {
            sensorManager.registerListener(gyroscopeListener, sensor, interval)
        }
    }

    override fun stopGyroscope(requestId: String) {
        val data = JSONObject().apply {
            put("request_id", requestId)
            put("result", true)
        }
        evaluateJavascript(
            WebEventBuilder.buildEventScript("GarmeViaWebAppStopGyroscope", data.toString())
        )
        sensorManager.unregisterListener(gyroscopeListener)
    }

    override fun startCompass(requestId: String) {
        // The callback is set before registration, so the first reading is already forwarded. It
        // is not cleared on stop.
        compass?.onDirectionChanged = { direction: Int ->
            val data = JSONObject().apply {
                put("direction", direction)
            }
            val script = WebEventBuilder.buildEventScript("GarmeViaWebAppOnCompassChange", data.toString())
            evaluateJavascript(script)
        }
        // The result is true whenever a compass object exists, even if all three of its sensors
        // are null. The compass object itself listens to each sensor it has, at SENSOR_DELAY_UI.
        val result = compass?.let {
            it.listeningFactor = 1.0f
            it.accelerometerSensor?.let { sensor -> it.sensorManager.registerListener(it, sensor, SensorManager.SENSOR_DELAY_UI) }
            it.magneticSensor?.let { sensor -> it.sensorManager.registerListener(it, sensor, SensorManager.SENSOR_DELAY_UI) }
            it.rotationSensor?.let { sensor -> it.sensorManager.registerListener(it, sensor, SensorManager.SENSOR_DELAY_UI) }
            true
        } ?: false
        val data = JSONObject().apply {
            put("request_id", requestId)
            put("result", result)
        }
        evaluateJavascript(
            WebEventBuilder.buildEventScript("GarmeViaWebAppStartCompass", data.toString())
        )
    }

    /**
     * Sets listeningFactor back to 0.0f and unregisters the compass from all its sensors. The
     * reply is true whether or not a compass exists.
     */
    override fun stopCompass(requestId: String) {
        compass?.let {
            it.listeningFactor = 0.0f
            it.sensorManager.unregisterListener(it)
        }
        val data = JSONObject().apply {
            put("request_id", requestId)
            put("result", true)
        }
        evaluateJavascript(
            WebEventBuilder.buildEventScript("GarmeViaWebAppStopCompass", data.toString())
        )
    }
}
