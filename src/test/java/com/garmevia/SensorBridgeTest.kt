/*
 * Checks that the page can start and stop accelerometer, gyroscope and compass readings and gets
 * each reading as an event. Robolectric's sensor manager shadow adds the sensors and pushes events
 * to the registered listeners. A start request reports false while the device lacks the sensor.
 * Without a rotation vector sensor, the compass falls back to the accelerometer plus the magnetic
 * field.
 */
package com.garmevia

import android.hardware.Sensor
import android.hardware.Sensor.*
import android.hardware.SensorManager
import com.garmevia.TestHost.page
import com.garmevia.TestHost.reply
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorBridgeTest {
    private val activity = TestHost.run { init(); open("demo-shop").get() }
    private val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))

    private fun add(type: Int) = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)

    /**
     * The request_id is set to the type itself so the echo in the reply can be matched; the result
     * is the reply's boolean field.
     */
    private fun result(type: String) = page(activity, type, JSONObject().put("request_id", type)).let {
        reply(activity, type)!!.also { assertEquals(type, it.getString("request_id")) }.getBoolean("result")
    }

    private fun direction() = reply(activity, "GarmeViaWebAppOnCompassChange")?.getInt("direction")

    @Test
    fun readingsReachThePageUntilStopped() {
        for ((name, type) in listOf("Accelerometer" to TYPE_ACCELEROMETER, "Gyroscope" to TYPE_GYROSCOPE)) {
            assertEquals(false, result("GarmeViaWebAppStart$name"))
            val sensor = add(type)
            assertEquals(true, result("GarmeViaWebAppStart$name"))
            send(sensor, 1f, 2f, 3f)
            assertEquals("""{"x":1,"y":2,"z":3}""", reply(activity, "GarmeViaWebAppOn${name}Change").toString())
            assertEquals(true, result("GarmeViaWebAppStop$name"))
            send(sensor, 4f, 5f, 6f)
            // Null because the page's last script is still the stop reply, so the reading sent
            // after stopping produced no event.
            assertEquals(null, reply(activity, "GarmeViaWebAppOn${name}Change"))
        }
        val rotation = add(TYPE_ROTATION_VECTOR)
        assertEquals(true, result("GarmeViaWebAppStartCompass"))
        // The quaternion has z = sin(30°) = 0.5 and w = cos(30°) ≈ 0.866, a 60° turn about the
        // vertical axis, so the heading is 360 − 60 = 300.
        send(rotation, 0f, 0f, 0.5f, 0.8660254f) // turned 60 degrees left of north
        assertEquals(300, direction())
        assertEquals(true, result("GarmeViaWebAppStopCompass"))
        send(rotation, 0f, 0f, 0f, 1f)
        assertEquals(null, direction())
    }

    @Test
    fun withoutARotationVectorTheCompassUsesAccelerometerAndMagneticField() {
        val (accelerometer, magnetic) = listOf(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD).map(::add)
        assertEquals(true, result("GarmeViaWebAppStartCompass"))
        send(accelerometer, 0f, 0f, 9.8f)
        send(magnetic, 20f, 0f, -40f) // north along x: the device points west
        assertEquals(270, direction())
    }
}
