/*
 * Reports a miniapp session's span to the network service, from the view model's recorded start to
 * the current time, discarding any failure.
 */
package app.miniapp.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class TrackSessionAction(
    private val scope: CoroutineScope,
    private val model: MiniappViewModel,
) {
    suspend operator fun invoke() {
        kotlin.runCatching {
            model.networkService.trackSession(
                appId = model.appId,
                startDate = model.sessionStart,
                endDate = System.currentTimeMillis(),
                deviceId = model.deviceId
            )
        }
    }
}
