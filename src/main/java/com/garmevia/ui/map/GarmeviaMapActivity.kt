/*
 * Shows a map in one of two modes, chosen by whether the starting intent carries a "location"
 * extra. With one, the map centres on that point, places a marker and sets the result at once,
 * leaving the screen open. Without one, taps move a single shared marker, and a confirm button
 * appears after the first tap. Pressing it returns the marker's position and finishes. The map
 * view follows the activity's onResume and onPause.
 */
package com.garmevia.ui.map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.extensions.hide
import app.extensions.show
import com.garmevia.garmevia.R
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import web.bridge.models.LocationParam

/**
 * A map. With a "location" extra (LocationParam) it shows that point at its scale (a zoom level)
 * and answers RESULT_OK when the point is a place on earth. Without one the user taps a point and
 * confirms it, and the point comes back under "latitude" and "longitude".
 */
class GarmeviaMapActivity : AppCompatActivity() {
    private lateinit var mapView: MapView
    private var marker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid keeps its settings in a private preferences file, and it sends the package name
        // as the user agent on its tile requests.
        Configuration.getInstance().load(this, getSharedPreferences("GarmeviaSDK_map", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName
        mapView = MapView(this).apply { setMultiTouchControls(true) }
        val root = FrameLayout(this).apply { addView(mapView) }
        setContentView(root)

        @Suppress("DEPRECATION")
        val location = intent.getSerializableExtra("location") as LocationParam?
        if (location != null) {
            val point = GeoPoint(location.latitude, location.longitude)
            // A range check only: latitude 95.0 with longitude 10.0 fails, so nothing is zoomed,
            // centred or marked, and the result is RESULT_CANCELED.
            val valid = location.latitude in -90.0..90.0 && location.longitude in -180.0..180.0
            if (valid) {
                mapView.controller.setZoom(location.scale ?: DEFAULT_ZOOM)
                mapView.controller.setCenter(point)
                placeMarker(point)
            }
            // The result is set before returning, but finish is not called, so the map stays on
            // screen until the user leaves it.
            setResult(if (valid) Activity.RESULT_OK else Activity.RESULT_CANCELED)
            return
        }

        mapView.controller.setZoom(DEFAULT_ZOOM)
        val confirm = Button(this).apply {
            setText(R.string.garmevia_map_confirm)
            hide()
        }
        root.addView(confirm, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ))
        // Index 0 puts the tap overlay below the marker, which placeMarker adds later to the end
        // of the list.
        mapView.overlays.add(0, MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                placeMarker(p)
                confirm.show()
                return true
            }

            override fun longPressHelper(p: GeoPoint) = false
        }))
        confirm.setOnClickListener {
            // The button only becomes visible after a tap has called placeMarker, so by then the
            // marker has been created.
            val point = marker!!.position
            setResult(Activity.RESULT_OK, Intent().putExtra("latitude", point.latitude).putExtra("longitude", point.longitude))
            finish()
        }
    }

    private fun placeMarker(point: GeoPoint) {
        // Creates the marker and adds it to the overlays only on the first call; later calls just
        // move it, so there is never more than one.
        val current = marker ?: Marker(mapView).also { mapView.overlays.add(it); marker = it }
        current.position = point
        // Redraws so the new position shows at once.
        mapView.invalidate()
    }

    override fun onResume() {
        super.onResume()
        // The map view needs these lifecycle calls to resume and pause its own work.
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    private companion object {
        const val DEFAULT_ZOOM = 15.0
    }
}
