/*
 * Builds the miniapp's view model from the application, miniapp id, storage and API client it
 * holds; create ignores modelClass and always returns a MiniappViewModel, cast unchecked to T.
 */
package app.miniapp.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.network.ApiClient
import app.storage.AppStorage

class ViewModelFactory(
    private val application: Application,
    private val appId: String,
    private val storage: AppStorage,
    private val apiClient: ApiClient
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MiniappViewModel(appId, application, apiClient, storage) as T
}
