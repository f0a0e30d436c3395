package app.miniapp.viewmodel

import com.garmevia.ui.main.GarmeviaActivity

/**
 * Вспомогательный лямбда-класс для сворачивания активити.
 * Вызывает activity.minimizeActivity().
 */
internal class MinimizeActivityRef(private val activity: GarmeviaActivity) : () -> Unit {
    override fun invoke() {
        // Only asks the activity to minimize itself and holds no other state.
        activity.minimizeActivity()
    }
}
