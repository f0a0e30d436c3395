/*
 * Lets an activity be passed wherever a (String) -> Unit is expected, forwarding each script
 * string to its evaluateJavascript.
 */
package app.miniapp.viewmodel

import com.garmevia.ui.main.GarmeviaActivity

/**
 * Альтернативный лямбда-класс для evaluateJavascript.
 * Вызывает activity.evaluateJavascript(js).
 */
private class ActivityJsEvaluatorAlt(private val activity: GarmeviaActivity) : (String) -> Unit {
    override fun invoke(js: String) {
        activity.evaluateJavascript(js)
    }
}
