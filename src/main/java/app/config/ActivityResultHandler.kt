package app.config

import android.app.Activity
import android.content.Intent

/**
 * Starts nothing itself: the bridges start screens for a result with its request codes and set the
 * callback first, and the activity's onActivityResult hands every result to [onActivityResult].
 */
class ActivityResultHandler(val activity: Activity) {
    /**
     * Each code selects one callback below; two bridges using the same code would receive each
     * other's results.
     */
    val qrRequestCode = 1001
    val imagesRequestCode = 1002
    val geoRequestCode = 1003
    val locationRequestCode = 1004

    var onQrResult: ((String?) -> Unit)? = null
    var onImagesResult: ((Boolean) -> Unit)? = null
    var onGeoResult: ((Double, Double) -> Unit)? = null
    var onLocationResult: ((Boolean) -> Unit)? = null

    /**
     * A scan without a result gives null; a map pick without a point calls nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, including a user cancel, counts as a failure.
        val ok = resultCode == Activity.RESULT_OK
        when (requestCode) {
            qrRequestCode -> onQrResult?.invoke(if (ok) data?.getStringExtra("SCAN_RESULT") else null)
            imagesRequestCode -> onImagesResult?.invoke(ok)
            // Only latitude is checked, so a result without longitude reports 0.0 for it.
            geoRequestCode -> if (ok && data != null && data.hasExtra("latitude")) {
                onGeoResult?.invoke(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0))
            }
            // Callbacks are not cleared after use, so a later result with the same code calls the
            // same callback again.
            locationRequestCode -> onLocationResult?.invoke(ok)
        }
    }
}
