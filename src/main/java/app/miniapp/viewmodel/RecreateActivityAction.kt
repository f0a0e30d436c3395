package app.miniapp.viewmodel

import com.garmevia.ui.main.GarmeviaActivity

/**
 * Вспомогательный лямбда-класс для пересоздания активити.
 * Вызывает viewModel().reset() и затем recreate().
 */
internal class RecreateActivityAction(private val activity: GarmeviaActivity) : () -> Unit {
    override fun invoke() {
        // The view model is reset before recreate() so the new activity instance does not pick up
        // the old state.
        activity.viewModel.reset()
        activity.recreate()
    }
}
