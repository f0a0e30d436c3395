package app.config

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/**
 * Asks for the fine location permission. The answer comes through the activity's
 * onRequestPermissionsResult, which hands it to [onRequestPermissionsResult].
 */
class PermissionChecker(val context: Context) {
    private var onGranted: (() -> Unit)? = null
    private var onDenied: (() -> Unit)? = null
    /**
     * This flag lives only in this object, so a new checker asks once more before it reports a
     * permanent refusal.
     */
    private var asked = false

    /**
     * Once the user has refused and the system would no longer show its dialog, [onPermanentlyDenied]
     * runs instead of a request.
     */
    fun request(onGranted: () -> Unit, onDenied: () -> Unit, onPermanentlyDenied: () -> Unit) {
        // The context must be an Activity; any other context throws ClassCastException here.
        val activity = context as Activity
        when {
            ActivityCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED -> onGranted()
            // The rationale check is false both before the first request and after a permanent
            // refusal; asked tells the two apart.
            asked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION) -> onPermanentlyDenied()
            else -> {
                // A new request replaces the callbacks of one still waiting, so only the latest
                // caller hears the answer.
                this.onGranted = onGranted
                this.onDenied = onDenied
                asked = true
                ActivityCompat.requestPermissions(activity, arrayOf(PERMISSION), REQUEST_CODE)
            }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // An empty result, as from an interrupted request, counts as a refusal.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        (if (granted) onGranted else onDenied)?.invoke()
        // Cleared so one answer runs at most one callback, once.
        onGranted = null
        onDenied = null
    }

    private companion object {
        const val PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION
        const val REQUEST_CODE = 2001
    }
}
