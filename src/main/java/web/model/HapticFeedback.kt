/*
 * Carries the vibration strength the page asked for.
 */
package web.model

class HapticFeedback(val style: Style) {
    enum class Style { LIGHT, MEDIUM, HEAVY }
}
