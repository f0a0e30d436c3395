/*
 * Fills an about screen for one miniapp from settings stored on the device. Picasso loads the logo
 * from the stored logo string, and the name and description rows are shown only when their text is
 * not blank. All the work happens once in onCreate. The bound views are read only after
 * setContentView inflates the layout, and the store is touched only when an app id arrives.
 */
package com.garmevia.ui.about

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.extensions.bindView
import app.extensions.setFullscreen
import app.extensions.setLightStatusBar
import app.extensions.setVisible
import app.storage.AppStorage
import app.storage.SharedPrefsStore
import com.garmevia.garmevia.R
import com.squareup.picasso.Picasso

/**
 * Shows stored details of one miniapp, picked by the "garmevia_app_id" extra. Without the extra or
 * stored settings, the views keep their layout defaults.
 */
class MiniappAboutActivity : AppCompatActivity() {
    /**
     * Lazy, so the store is built on first use inside onCreate and never when the extra is
     * missing.
     */
    private val repository: AppStorage by lazy { SharedPrefsStore(this) }
    private val backButton by bindView<View>(R.id.back_btn)
    private val logo by bindView<ImageView>(R.id.logo)
    private val miniappNameText by bindView<TextView>(R.id.miniapp_name_text)
    /**
     * Row wrapper for the name; its visibility follows the text, while miniappNameText holds the
     * text itself.
     */
    private val miniappName by bindView<View>(R.id.miniapp_name)
    private val descriptionText by bindView<TextView>(R.id.description_text)
    private val description by bindView<View>(R.id.description)
    private val companyNameText by bindView<View>(R.id.company_name_text)
    private val companyName by bindView<View>(R.id.company_name)
    private val companyWebsiteText by bindView<View>(R.id.company_website_text)
    private val companyWebsite by bindView<View>(R.id.company_website)
    private val privacyPolicyText by bindView<View>(R.id.privacy_policy_text)
    private val privacyPolicy by bindView<View>(R.id.privacy_policy)
    private val reportMiniapp by bindView<View>(R.id.report_miniapp)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLightStatusBar()
        setFullscreen()
        setContentView(R.layout.garmevia_activity_about)
        // Back just finishes the activity, with no result set.
        backButton.setOnClickListener {
            finish()
        }
        val appId = intent.getStringExtra("garmevia_app_id")
        if (appId != null) {
            val settings = repository.loadMiniappSettings(appId)
            val miniappInfo = settings?.miniappInfo
            // Both the settings and their miniappInfo must exist, or nothing is filled in.
            if (settings != null && miniappInfo != null) {
                if (miniappInfo.logo.isNotBlank()) {
                    // A blank logo leaves whatever image the layout sets.
                    Picasso.get().load(miniappInfo.logo).into(logo)
                }
                // A whitespace name such as "  " hides the row, but the text is still assigned to
                // the hidden view.
                miniappName.setVisible(miniappInfo.name.isNotBlank())
                miniappNameText.text = miniappInfo.name

                description.setVisible(miniappInfo.description.isNotBlank())
                descriptionText.text = miniappInfo.description
            }
        }
    }
}
