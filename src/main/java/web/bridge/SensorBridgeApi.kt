/*
 * Receives the page's requests to start and stop motion and heading sensors.
 */
package web.bridge

/**
 * The page's sensor requests.
 */
interface SensorBridgeApi {
    /**
     * When the page gives no interval, the bridge passes SensorManager.SENSOR_DELAY_UI.
     */
    fun startAccelerometer(requestId: String, interval: Int)
    fun stopAccelerometer(requestId: String)
    fun startGyroscope(requestId: String, interval: Int)
    fun stopGyroscope(requestId: String)
    fun startCompass(requestId: String)
    fun stopCompass(requestId: String)
}
