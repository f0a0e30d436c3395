package app.miniapp.viewmodel

import com.garmevia.ui.main.GarmeviaActivity

/**
 * Вспомогательный лямбда-класс для evaluateJavascript.
 * Передаёт JS-код в WebView активити.
 */
internal class ActivityJsEvaluator(private val activity: GarmeviaActivity) : (String?) -> Unit {
    /**
     * Passes each JS string to the activity so the bridge can run scripts without holding the
     * WebView directly.
     */
    override fun invoke(js: String?) {
        activity.evaluateJavascript(js)
    }
}
