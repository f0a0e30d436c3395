/*
 * Forwards a tab bar click to the page as a GarmeViaWebAppTabBarItemClick event carrying tabId,
 * e.g. tab 2 sends {"tabId":2}; being an (Int) -> Unit, it can be passed wherever a tab click
 * lambda is expected.
 */
package app.presenter.ui

import org.json.JSONObject

class TabClickHandler(private val controller: ActivityViewController) : (Int) -> Unit {
    override fun invoke(tabId: Int) {
        controller.evaluateJavascript(
            """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppTabBarItemClick',
                        data: ${JSONObject().apply { put("tabId", tabId) }.toString()}
                    }
                }))
                """
        )
    }
}
