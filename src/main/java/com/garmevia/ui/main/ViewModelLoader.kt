package com.garmevia.ui.main

import androidx.lifecycle.ViewModelProvider
import app.network.ApiClient
import app.network.HttpClientHolder
import app.miniapp.viewmodel.MiniappViewModel
import app.miniapp.viewmodel.ViewModelFactory

/**
 * Builds the activity's MiniappViewModel for the id in "garmevia_app_id"; a missing extra becomes
 * an empty string.
 */
class ViewModelLoader(private val activity: GarmeviaActivity) : () -> MiniappViewModel {
    override fun invoke(): MiniappViewModel {
        val appId = activity.intent.getStringExtra("garmevia_app_id").orEmpty()
        // A missing app id closes the screen; the view model is still created
        if (appId.isBlank()) {
            // finish() does not return early, so the factory still gets an empty or blank id.
            activity.finish()
        }

        val factory = ViewModelFactory(
            activity.application,
            appId,
            activity.storage,
            ApiClient(HttpClientHolder.client)
        )
        // ViewModelProvider returns the instance already kept for this activity if one exists, so
        // the factory is used only on first creation.
        return ViewModelProvider(activity, factory).get(MiniappViewModel::class.java)
    }
}
