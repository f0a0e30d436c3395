package ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.garmevia.garmevia.R

/**
 * Each type picks its own message text.
 */
enum class PermissionType { CAMERA, LOCATION }

/**
 * Asks the user whether the miniapp [appName] may use the camera or the location. Back or an
 * outside touch counts as a denial.
 */
class PermissionDialog(
    private val context: Context,
    private val appName: String,
    private val permissionType: PermissionType
) {
    /**
     * An unset callback makes that answer do nothing.
     */
    var onAllowed: (() -> Unit)? = null
    var onDenied: (() -> Unit)? = null

    fun show() {
        val text = when (permissionType) {
            PermissionType.CAMERA -> R.string.garmevia_permission_camera_text
            PermissionType.LOCATION -> R.string.garmevia_permission_location_text
        }
        // appName fills the message's placeholder. A button click dismisses the dialog without
        // cancelling it, so each answer calls exactly one callback.
        AlertDialog.Builder(context, R.style.Garmevia_AlertDialog)
            .setMessage(context.getString(text, appName))
            .setPositiveButton(R.string.garmevia_permission_allow) { _, _ -> onAllowed?.invoke() }
            .setNegativeButton(R.string.garmevia_permission_deny) { _, _ -> onDenied?.invoke() }
            .setOnCancelListener { onDenied?.invoke() }
            .show()
    }
}
