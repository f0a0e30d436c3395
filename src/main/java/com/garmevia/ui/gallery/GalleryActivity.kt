package com.garmevia.ui.gallery

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import app.extensions.dpToPx
import com.squareup.picasso.Picasso

/**
 * Shows the page's images, the urls under the "images" extra, one below the other. It answers
 * RESULT_OK when it had images to show.
 */
class GalleryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra shows an empty screen and answers RESULT_CANCELED.
        val images = intent.getStringArrayListExtra("images").orEmpty()
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (url in images) {
            val image = ImageView(this).apply { adjustViewBounds = true }
            // Each image has a fixed 240dp height, and adjustViewBounds keeps its aspect within
            // that height.
            list.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(240)))
            Picasso.get().load(url).into(image)
        }
        setContentView(ScrollView(this).apply { addView(list) })
        // The result is set in onCreate, so it stands however the user leaves the screen.
        setResult(if (images.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK)
    }
}
