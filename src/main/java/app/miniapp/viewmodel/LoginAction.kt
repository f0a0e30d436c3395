/*
 * Runs one login attempt for its owning view model. It moves owner.loginState from IDLE to
 * LOADING, then to SUCCESS with the token or to ERROR, and finally back to IDLE. A call made while
 * the state is anything but IDLE does nothing, so overlapping attempts are dropped.
 */
package app.miniapp.viewmodel

import com.garmevia.garmevia.R
import com.garmevia.log.exceptions.GarmeviaLoginException
import com.garmevia.sdk.Garmevia
import app.extensions.asMutable
import app.state.PageState
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException

class LoginAction(private val owner: MiniappViewModel) {

    suspend fun login() {
        // The !! relies on the owner having set loginState to idle during its construction.
        val loginState = owner.loginState.value!!
        if (loginState.state == PageState.LoadState.IDLE) {
            owner.loginState.asMutable().value = PageState(PageState.LoadState.LOADING)

            try {
                val token = owner.networkService.login(
                    owner.appId,
                    owner.miniapp.payload,
                    owner.miniapp.additionalUserFields
                )
                owner.loginState.asMutable().value = PageState(PageState.LoadState.SUCCESS, data = token)
            } catch (e: Throwable) {
                // A login cancelled with the view model has nobody left to tell
                if (e is CancellationException) throw e
                Garmevia.logger.error(e)
                // An unreachable host or a timeout shows the connection message, and a
                // GarmeviaLoginException passes on its own message and data. Anything else shows
                // the generic message.
                val errorState = when (e) {
                    is UnknownHostException, is SocketTimeoutException -> PageState(
                        PageState.LoadState.ERROR,
                        owner.context.getString(R.string.garmevia_login_internet_connection_error)
                    )
                    is GarmeviaLoginException -> PageState(PageState.LoadState.ERROR, e.message, e.data)
                    else -> PageState(
                        PageState.LoadState.ERROR,
                        owner.context.getString(R.string.garmevia_login_unknown_error)
                    )
                }
                owner.loginState.asMutable().value = errorState
            }

            // This runs after both outcomes, so observers get the result first and then idle,
            // which lets the next login start.
            owner.loginState.asMutable().value = PageState.Factory.idleState()
        }
    }
}
