/*
 * Pairs a page's load state with a message and data string, both empty by default.
 */
package app.state

class PageState
internal constructor(
  val state: LoadState,
  val message: String = "",
  val data: String = ""
) {
  enum class LoadState {
    IDLE,
    LOADING,
    ERROR,
    SUCCESS
  }

  companion object Factory {
    fun idleState() = PageState(state = LoadState.IDLE)
  }
}
