/*
 * Retry callback that asks the observing activity's view model to refresh.
 */
package com.garmevia.ui.main

class RetryAction(private val observer: StateObserver) : () -> Unit {
    override fun invoke() {
        observer.activity.viewModel.refresh()
    }
}
