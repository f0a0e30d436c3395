/*
 * Serves a miniapp page's location requests: its current position, a point picked on a map, and
 * showing a given location on a map. Position requests pass through a per-app consent stored in
 * permissionsStorage, then the system permission flow in requestLocationPermission. Each answer is
 * built by WebEventBuilder with the id held in currentRequestId. Map requests register a callback
 * on forResult before launching GarmeviaMapActivity, and that callback dispatches the reply event
 * through evaluateJavascript.
 */
package app.presenter.ui

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import app.config.ActivityResultHandler
import app.config.PermissionChecker
import app.miniapp.viewmodel.MiniappViewModel
import app.storage.PermissionsStorage
import app.extensions.showDialog
import com.garmevia.garmevia.R
import com.garmevia.ui.main.GarmeviaActivity
import com.garmevia.ui.map.GarmeviaMapActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import ui.dialog.PermissionDialog
import ui.dialog.PermissionType
import web.bridge.models.LocationParam
import web.bridge.WebEventBuilder
import app.core.web.bridge.WebRequestHandler
import org.json.JSONObject

class LocationBridge(
    private val activity: GarmeviaActivity,
    private val viewModel: MiniappViewModel,
    private val permissionsStorage: PermissionsStorage,
    private val permissions: PermissionChecker,
    private val forResult: ActivityResultHandler,
    private val evaluateJavascript: (script: String?) -> Unit
) : WebRequestHandler {
    /**
     * Shared by sendGeodata and every callback of requestLocationPermission; a newer sendGeodata
     * overwrites it, so replies still pending for an older request go out with the newer id.
     */
    private var currentRequestId: String = ""

    private val locationManager: LocationManager by lazy {
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(activity)
    }

    override fun sendGeodata(requestId: String) {
        this.currentRequestId = requestId

        // Any value other than true leads to the miniapp consent dialog; once allowed,
        // requestLocationPermission stores true and later calls skip the dialog.
        when (permissionsStorage.isGranted(viewModel.appId)) {
            true -> {
                requestLocationPermission()
            }

            else -> {
                PermissionDialog(
                    activity,
                    viewModel.miniappSettings.miniappInfo.name,
                    PermissionType.LOCATION
                ).apply {
                    onAllowed = { requestLocationPermission() }
                    // Declining sends a geodata response with a null location.
                    onDenied = {
                        evaluateJavascript(
                            WebEventBuilder.buildGeodataResponse(
                                currentRequestId,
                                null
                            )
                        )
                    }
                }.show()
            }
        }
    }

    override fun chooseLocationOnMap(requestId: String) {
        // The callback captures this call's requestId rather than currentRequestId. It is set
        // before the launch so it is in place when the result arrives, and a later call replaces
        // it.
        forResult.onGeoResult = { latitude, longitude ->
            evaluateJavascript(
                """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppChooseLocation',
                        data: ${
                    JSONObject().apply {
                        put("request_id", requestId)
                        put("latitude", latitude)
                        put("longitude", longitude)
                    }.toString()
                }
                    }
                }))
                """
            )
        }

        forResult.activity.startActivityForResult(
            Intent(forResult.activity, GarmeviaMapActivity::class.java),
            forResult.geoRequestCode
        )
    }

    override fun openLocationOnMap(location: LocationParam) {
        // Same pattern with locationRequestCode; the reply reports isAvailable as result and takes
        // its id from the LocationParam.
        forResult.onLocationResult = { isAvailable ->
            evaluateJavascript(
                """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppOpenLocation',
                        data: ${
                    JSONObject().apply {
                        put("request_id", location.requestId)
                        put("result", isAvailable)
                    }.toString()
                }
                    }
                }))
                """
            )
        }

        // Since LocationParam goes through putExtra, it must be Parcelable or Serializable.
        forResult.activity.startActivityForResult(
            Intent(forResult.activity, GarmeviaMapActivity::class.java)
                .putExtra("location", location),
            forResult.locationRequestCode
        )
    }

    // Remembers the miniapp's consent, then asks the system for the location permission.
    fun requestLocationPermission() {
        // The consent flag is written before the system prompt, so it stays true even if the
        // system permission is then refused.
        permissionsStorage.setGranted(viewModel.appId, true)
        permissions.request(
            {
                // lastLocation can deliver null when the provider has no known location, and the
                // response then carries a null location.
                fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    evaluateJavascript(
                        WebEventBuilder.buildGeodataResponse(currentRequestId, location)
                    )
                }
            },
            {
                // This callback answers with a null location without further prompting.
                evaluateJavascript(
                    WebEventBuilder.buildGeodataResponse(currentRequestId, null)
                )
            },
            {
                // This callback offers to open this app's system settings page; choosing it sends
                // no reply to the page, while the negative choice sends a null location.
                activity.showDialog(
                    message = activity.getString(R.string.garmevia_location_permission_denied_text),
                    positiveText = activity.getString(R.string.garmevia_open_settings_btn),
                    onPositiveClick = {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.packageName)
                            )
                        )
                    },
                    onNegativeClick = {
                        evaluateJavascript(
                            WebEventBuilder.buildGeodataResponse(currentRequestId, null)
                        )
                    }
                )
            }
        )
    }

}
