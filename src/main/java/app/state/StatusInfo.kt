/*
 * Pairs a status code with an optional message; the factory builds only the not-available and
 * success cases, so other codes need the internal constructor.
 */
package app.state

class StatusInfo internal constructor(
  val state: StatusCode,
  val message: String = ""
) {

  enum class StatusCode {
    LOADING_MINIAPP_SETTINGS,
    INTERNET_ERROR,
    DEFAULT_ERROR,
    NOT_AVAILABLE_ERROR,
    SUCCESS
  }


  companion object Factory {
    fun notAvailable(message: String = "") =
      StatusInfo(state = StatusCode.NOT_AVAILABLE_ERROR, message = message)

    fun success() = StatusInfo(state = StatusCode.SUCCESS)
  }
}
