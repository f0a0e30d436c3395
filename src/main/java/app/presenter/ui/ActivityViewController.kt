/*
 * Carries out the web app's host requests by driving the activity's bars, buttons, dialogs and
 * child screens. Results go back to the page through evaluateJavascript, as a script that
 * dispatches a GarmeViaWebAppEvent custom event on window with a type and a JSON data object. QR
 * scanning and image picking go through ActivityResultHandler: each sets a callback on the handler
 * before starting its activity, so the handler holds the latest callback for each kind. Camera
 * consent is remembered per appId in PermissionsStorage, so the permission dialog only appears
 * while that app has no grant recorded.
 */
package app.presenter.ui

import android.content.Intent
import android.graphics.Color
import android.view.View
import web.bridge.WebEventBuilder
import app.core.bridge.host.WebViewHost
import web.bridge.models.ActionSheet
import web.bridge.models.Alert
import web.bridge.models.BottomTabBar
import web.bridge.models.NavigationBar
import app.extensions.ActionButtonPosition
import app.extensions.bindView
import app.extensions.setVisible
import app.extensions.showActionSheet
import app.extensions.showAlert
import app.storage.PermissionsStorage
import app.config.ActivityResultHandler
import ui.dialog.LoadingDialog
import ui.dialog.PermissionDialog
import ui.dialog.PermissionType
import app.miniapp.viewmodel.MiniappViewModel
import com.garmevia.garmevia.R
import com.garmevia.ui.gallery.GalleryActivity
import com.garmevia.ui.main.GarmeviaActivity
import com.garmevia.ui.qrscanner.QRScannerActivity
import com.garmevia.ui.view.ActionButtonsView
import com.garmevia.ui.view.GarmeviaAppBar
import com.garmevia.ui.view.BottomTabLayout
import com.garmevia.ui.view.FloatingActionButtonsView
import org.json.JSONObject

class ActivityViewController(
    val activity: GarmeviaActivity,
    @JvmField val viewModel: MiniappViewModel,
    private val permissionsStorage: PermissionsStorage,
    private val forResult: ActivityResultHandler,
    val onMoreClick: () -> Unit,
    val onCloseClick: () -> Unit,
    val evaluateJavascript: (String) -> Unit,
) : WebViewHost {

    /**
     * Built on first use, so a dismiss with no prior show still creates the dialog before
     * dismissing it.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(activity)
    }

    /**
     * Each view is looked up in the activity through bindView, so the activity's layout must hold
     * these ids.
     */
    private val rootView: View by activity.bindView(R.id.root)
    private val bottomTabs: BottomTabLayout by activity.bindView(R.id.bottom_nav)
    private val appBarView: GarmeviaAppBar by activity.bindView(R.id.app_bar)
    private val actionButtonsView: ActionButtonsView by activity.bindView(R.id.action_buttons)
    private val floatingButtons: FloatingActionButtonsView by activity.bindView(R.id.floating_action_buttons)

    override fun setBottomTabBar(tabBar: BottomTabBar) {
        bottomTabs.set(tabBar)
    }

    override fun setNavigationBar(navigationBar: NavigationBar) {
        // Goes through the public appBar getter, which returns the same bound appBarView.
        appBar.set(navigationBar)
    }

    /**
     * Visibility applies to both the action buttons and the floating buttons together; showing
     * brings back only the set for the settings' position, as the screen first showed it.
     */
    override fun setButtonsVisible(visible: Boolean) {
        // With position FLOATING and visible true, the plain action buttons hide and the floating
        // set shows; with visible false, both hide whatever the position.
        val floating = viewModel.miniappSettings.actionButtonsPosition == ActionButtonPosition.FLOATING
        actionButtons.setVisible(visible && !floating)
        floatingActionButtons.setVisible(visible && floating)
    }

    override fun setLoadingVisible(visible: Boolean) {
        if (visible) loadingDialog.show()
        else loadingDialog.dismiss()
    }

    override fun openQrCodeReader() {
        // Opens the QR scanner and forwards its result to the web app
        fun scanQr() {
            // Each call replaces the handler's QR callback; a null result means no code came back
            // and sends the failure event instead of a result.
            forResult.onQrResult = { result ->
                if (result != null) {
                    // JSONObject escapes the scanned text, and the JSON object it yields is
                    // dropped into the script as the data literal.
                    val eventString = JSONObject().also { it.put("code_data", result) }.toString()

                    evaluateJavascript(
                       """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppOpenQRCodeReaderResult',
                        data: $eventString
                    }
                }))
                """
                    )
                } else {
                    evaluateJavascript(WebEventBuilder.buildQrReaderFailedResponse())
                }
            }

            // The scanner is started with the handler's qrRequestCode.
            Intent(forResult.activity, QRScannerActivity::class.java)
                .let { intent ->
                    forResult.activity.startActivityForResult(intent, forResult.qrRequestCode)
                }

            // Consent is stored as soon as a scan starts, whether reached from the dialog or from
            // an earlier grant, so later scans for this appId skip the dialog.
            permissionsStorage.setGranted(viewModel.appId, true)
        }

        // The check is keyed by appId, so each miniapp asks for camera consent on its own.
        if (permissionsStorage.isGranted(viewModel.appId)) {
            scanQr()
        } else {
            val dialog = PermissionDialog(
                context = activity,
                appName = viewModel.miniappSettings.miniappInfo.name,
                permissionType = PermissionType.CAMERA
            )
            dialog.onAllowed = {
                scanQr()
            }
            // Denial sends the same failure event as an empty scan and records nothing, so the
            // dialog shows again on the next request.
            dialog.onDenied = {
                evaluateJavascript(
                    WebEventBuilder.buildQrReaderFailedResponse()
                )
            }
            dialog.show()
        }
    }

    override fun showActionSheet(actionSheet: ActionSheet) {
        // Each chosen item's id reaches the page as an ActionSheetItemClick event, one event per
        // choice.
        actionSheet.showActionSheet(activity) { id ->
            val eventString = JSONObject().also { it.put("id", id) }.toString()

            evaluateJavascript(
                """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppActionSheetItemClick',
                        data: $eventString
                    }
                }))
                """
            )
        }
    }

    override fun showAlert(alert: Alert) {
        // The event carries the alert's request id along with the chosen button id.
        alert.showAlert(activity) { requestId, id ->
            val eventString = JSONObject()
                .also {
                    it.put("request_id", requestId)
                    it.put("id", id)
                }.toString()

            evaluateJavascript(
                """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppShowAlert',
                        data: $eventString
                    }
                }))
                """
            )
        }
    }

    override fun pickImages(images: List<String>) {
        // Each call replaces the handler's images callback; whatever the gallery returns is put
        // under the "result" key.
        forResult.onImagesResult = { result ->
            val eventString = JSONObject().also {
                it.put("result", result)
            }.toString()

            evaluateJavascript(
                """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppShowImages',
                        data: $eventString
                    }
                }))
                """
            )
        }

        // The image list is passed to the gallery as a string array list extra named "images",
        // with the handler's imagesRequestCode.
        forResult.activity.startActivityForResult(
            Intent(forResult.activity, GalleryActivity::class.java)
                .putStringArrayListExtra("images", ArrayList(images)),
            forResult.imagesRequestCode
        )
    }

    override fun setBackgroundColor(color: String) {
        // Color.parseColor takes forms such as "#FF0000" or "#80FF0000" and a set of color names,
        // and throws IllegalArgumentException for anything it cannot parse.
        rootView.setBackgroundColor(Color.parseColor(color))
    }

    /**
     * Read-only accessors expose the bound views to other classes.
     */
    val appBar get() = appBarView
    val actionButtons get() = actionButtonsView
    val floatingActionButtons get() = floatingButtons
}
