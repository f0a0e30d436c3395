package com.garmevia.sdk

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.garmevia.garmevia.R
import com.garmevia.js.params.CustomEvent
import com.garmevia.js.params.PaymentData
import com.garmevia.ui.main.GarmeviaActivity

/**
 * This class is the main entry point for working with miniapps.
 *    Using it, you can set a set of listeners for communication, configure appearance
 *    and open the miniapp on top of the application
 *
 * Example of usage:
 * ```java
 * Miniapp miniapp = Garmevia.getInstance().createMiniapp("<app-id>");
 * miniapp.setConfig(new MiniappConfig()
 *                 .setUrlBarVisibility(false)
 *                 .setActionBarVisibility(false))
 *                 .setAuthPayload("{\"jwt\": token}")
 *                 .setAdditionalUserFields(Map.of("phone", phone))
 *                 .setCustomEventListener((garmeviaActivity, miniapp, customEvent) -> {
 *                     Log.d("GARMEVIA", "New custom event from miniapp");
 *                     Log.d("GARMEVIA", "Data: " + customEvent.getData().toString());
 *                 })
 *                 .setUrlChangeListener((activity, miniapp, uri) -> {
 *                     Log.d("GARMEVIA", "New uri opened: " + uri.toString());
 *                 })
 *                 .setPaymentEventListener((garmeviaActivity, miniapp, paymentData) -> {
 *                     Garmevia.getInstance().getMiniapp("<app-id>")
 *                                .sendPaymentResult(new PaymentData()
 *                                    .setPayment(paymentData.getPayment())
 *                                    .setTransactionId(paymentData.getTransactionId())
 *                                    .setToken("<token>")
 *                                    .setPayload("{\"customerId\": \"49\", \"invoiceNo\": \"400\", \"paymentAmount\": \"100\"}")
 *                                    .setStatus(PaymentData.Status.OK)
 *                                );
 *                 });
 * miniapp.open(this);
 * ```
 */
@Suppress("unused")
class Miniapp(val appId: String, payload: String = "", additionalUserFields: Map<String, String>? = null, data: Map<String, Any>? = null) {

    /**
     * A per-miniapp config theme wins; when no config was set, or its theme is null, the global
     * Garmevia config theme applies.
     */
    internal val theme get() =  config?.theme ?: Garmevia.config.theme

    internal var lifecycleListener: LifecycleListener? = null
    internal var urlChangeListener: UrlChangeListener? = null
    internal var paymentEventListener: PaymentEventListener? = null
    internal var customEventListener: CustomEventListener? = null
    internal var customActionMenuItemClickListener: CustomActionMenuItemClickListener? = null
    /**
     * These callbacks are assigned from outside this class while a miniapp screen is active; they
     * stay null until then, so calls that go through them do nothing before the miniapp is opened
     * or after close.
     */
    internal var sendCustomEvent: ((CustomEvent) -> Unit)? = null
    internal var sendPaymentResult: ((PaymentData) -> Unit)? = null
    internal var onHideCustomActionMenuItem: (() -> Unit)? = null
    internal var onShowCustomActionMenuItem: (() -> Unit)? = null
    internal var onDestroy: (() -> Unit)? = null

    /**
     * Plain state flag with no logic here; it is read and written elsewhere.
     */
    internal var isMinimized = false
    internal var config: MiniappConfig? = null
    /**
     * Starts as the constructor value and is replaced by setAuthPayload; an empty string is the
     * default when no payload is given.
     */
    internal var payload: String = payload
    internal var additionalUserFields: Map<String, String>? = additionalUserFields
    internal var data: Map<String, Any>? = data

    /**
     * Sets a payload containing the token and other information for user authorization in a miniapp.
     *
     * @param authPayload [String] payload
     * @return current instance of the Miniapp class
     */
    fun setAuthPayload(authPayload: String): Miniapp {
        this.payload = authPayload
        return this
    }

    fun setAdditionalUserFields(additionalUserFields: Map<String, String>?): Miniapp {
        this.additionalUserFields = additionalUserFields
        return this
    }

    fun setData(data: Map<String, Any>?): Miniapp {
        this.data = data
        return this
    }

    /**
     * Sets a config with client-set settings.
     *
     * @param config client config [MiniappConfig]
     * @return current instance of the Miniapp class
     */
    fun setConfig(config: MiniappConfig): Miniapp {
        // Replaces the whole config, so the theme lookup above switches to this config's theme
        // from now on.
        this.config = config
        return this
    }

    /**
     * Opens the mini application on top of the activity on which the method was called.
     *
     * @param context Context
     */
    fun open(context: Context) {
        // Looks for an existing task whose base intent carries this appId under "garmevia_app_id",
        // the same extra key written below; renaming the key in only one place would make every
        // open start a fresh activity instead of reusing the running one.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val miniappTask = activityManager.appTasks.find {
            it.taskInfo.baseIntent.getStringExtra("garmevia_app_id") == appId
        }

        // A running miniapp is brought forward rather than relaunched, so its web state survives
        // and a second GarmeviaActivity is not stacked for the same appId.
        if (miniappTask != null) {
            miniappTask.moveToFront()

            (context as? Activity)?.overridePendingTransition(R.anim.garmevia_slide_up, R.anim.garmevia_no_animation)

        } else {
            val activityIntent = Intent(context, GarmeviaActivity::class.java)
            activityIntent.putExtra("garmevia_app_id", appId)
            // FLAG_ACTIVITY_NEW_TASK is required because the caller may pass a non-Activity
            // context such as the application context, from which startActivity would otherwise
            // throw.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // In multitask mode each miniapp gets its own document task in recents; MULTIPLE_TASK
            // lets two different appIds each keep a separate task instead of sharing one.
            if (Garmevia.config.isMultitaskMode) {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            }
            context.startActivity(activityIntent)

            (context as? Activity)?.overridePendingTransition(R.anim.garmevia_slide_up, R.anim.garmevia_no_animation)
        }

        // Fires on both branches, so onLaunch also runs when an already open miniapp is only
        // brought to front.
        lifecycleListener?.onLaunch(this)
    }

    /**
     * Sets the life cycle event listener, intended for use by a miniapp developer.
     *
     * * Receives launch events
     * * Receives resume and pause events
     * * Receives close event
     * * Receives error
     *
     * @param listener [LifecycleListener] interface to handle events
     * @return current instance of the Miniapp class
     */
    fun setLifecycleListener(listener: LifecycleListener?): Miniapp {
        this.lifecycleListener = listener
        return this
    }

    /**
     *  Sets the custom event listener, intended for use by a miniapp developer.
     *
     * @param listener [CustomEventListener] interface to handle custom event
     * @return current instance of the Miniapp class
     */
    fun setCustomEventListener(listener: CustomEventListener?): Miniapp {
        this.customEventListener = listener
        return this
    }

    /**
     *  Sets the custom event listener, intended for use by a miniapp developer.
     *
     * @param listener function to handle custom event
     * @return current instance of the Miniapp class
     */
    fun setCustomEventListener(listener: (GarmeviaActivity, Miniapp, CustomEvent) -> Unit): Miniapp {
        // Wraps the lambda in the interface so that Java and Kotlin callers end up with the same
        // stored listener type; a later call to either overload replaces the earlier one.
        customEventListener = object : CustomEventListener {
            override fun handle(miniAppActivity: GarmeviaActivity, miniapp: Miniapp, customEvent: CustomEvent) {
                listener(miniAppActivity, miniapp, customEvent)
            }
        }
        return this
    }

    /**
     * Triggers a custom event listener.
     * For use by the miniapp developer to trigger the corresponding listener on the miniapp side.
     *
     * @param customEvent [CustomEvent] custom send event
     */
    fun sendEvent(customEvent: CustomEvent) {
        // Uses a safe call, so an event sent before the miniapp screen has wired sendCustomEvent,
        // or after close, is dropped silently rather than queued.
        this.sendCustomEvent?.invoke(customEvent)
    }

    /**
     *  Sets the payment event listener, intended for use by a miniapp developer.
     *
     *  Payment event is when the miniapp requests payment operation from user
     *
     * @param listener [PaymentEventListener] interface to handle payment event
     * @return current instance of the Miniapp class
     */
    fun setPaymentEventListener(listener: PaymentEventListener?): Miniapp {
        this.paymentEventListener = listener
        return this
    }

    /**
     *  Sets the payment event listener, intended for use by a miniapp developer.
     *
     *  Payment event is when the miniapp requests payment operation from user
     *
     * @param listener function to handle payment event
     * @return current instance of the Miniapp class
     */
    fun setPaymentEventListener(listener: (GarmeviaActivity, Miniapp, PaymentData) -> Unit): Miniapp {
        // Replaces any payment listener set before, whether it came from this overload or the
        // interface overload.
        paymentEventListener = object : PaymentEventListener {
            override fun handle(miniAppActivity: GarmeviaActivity, miniapp: Miniapp, paymentData: PaymentData) {
                listener(miniAppActivity, miniapp, paymentData)
            }
        }
        return this
    }

    /**
     * Triggers a payment event listener.
     *
     * For use by the miniapp developer to trigger the corresponding listener on the miniapp side.
     *
     * @param paymentData [PaymentData] payment result data to send
     */
    fun sendPaymentResult(paymentData: PaymentData) {
        // Like sendEvent, a result sent while no screen is attached is lost without an error, so
        // the payment listener should answer while the miniapp is still open.
        this.sendPaymentResult?.invoke(paymentData)
    }

    /**
     * Sets the URL open event listener, intended for use by a miniapp developer.
     *
     * Url open event is when the miniapp opens a url
     *
     * @param listener [UrlChangeListener] interface to handle url change event
     * @return current instance of the Miniapp class
     */
    fun setUrlChangeListener(listener: UrlChangeListener?): Miniapp {
        this.urlChangeListener = listener
        return this
    }

    /**
     * Sets the URL open event listener, intended for use by a miniapp developer.
     *
     * Url open event is when the miniapp opens a url
     *
     * @param listener function to handle url change event
     * @return current instance of the Miniapp class
     */
    fun setUrlChangeListener(listener: (GarmeviaActivity, Miniapp, Uri) -> Unit): Miniapp {
        // Same wrapping as the other lambda overloads; only one url change listener is kept at a
        // time.
        urlChangeListener = object : UrlChangeListener {
            override fun handle(miniAppActivity: GarmeviaActivity, miniapp: Miniapp, uri: Uri) {
                listener(miniAppActivity, miniapp, uri)
            }
        }
        return this
    }

    /**
     * Sets the custom action menu item click listener, intended for use by a miniapp developer.
     *
     * @param listener [CustomActionMenuItemClickListener] interface.
     * @return current instance of the Miniapp class
     */
    fun setCustomActionMenuItemClickListener(listener: CustomActionMenuItemClickListener?): Miniapp {
        this.customActionMenuItemClickListener = listener
        return this
    }

    /**
     * Sets the custom action menu item click listener, intended for use by a miniapp developer.
     *
     * @param listener function to handle the click.
     * @return current instance of the Miniapp class
     */
    fun setCustomActionMenuItemClickListener(listener: (GarmeviaActivity, Miniapp) -> Unit): Miniapp {
        // Only one click listener is kept; setting a new one discards the previous one.
        customActionMenuItemClickListener = object : CustomActionMenuItemClickListener {
            override fun onClick(garmeviaActivity: GarmeviaActivity, miniapp: Miniapp) {
                listener(garmeviaActivity, miniapp)
            }
        }
        return this
    }

    /**
     * Shows a custom menu in the communication bar of the mini app.
     *
     * To set a listener for the click of a menu item, use the setCustomActionMenuItemClickListener method
     */
    fun showCustomActionMenuItem() {
        // Has effect only while onShowCustomActionMenuItem is assigned; calling it before open
        // does nothing.
        this.onShowCustomActionMenuItem?.invoke()
    }

    /**
     * Hides a custom menu in the communication bar of the mini app
     */
    fun hideCustomActionMenuItem() {
        this.onHideCustomActionMenuItem?.invoke()
    }

    /**
     * Removes all listeners from the mini application.
     */
    fun removeAllListeners() {
        this.customEventListener = null
        this.lifecycleListener = null
        this.urlChangeListener = null
        this.paymentEventListener = null
        this.customActionMenuItemClickListener = null
    }

    /**
     * Removes a mini application if it is running.
     * All mini app listeners will be deleted
     */
    fun close() {
        this.onDestroy?.invoke()
        this.removeAllListeners()
        this.sendCustomEvent = null
        this.sendPaymentResult = null
        this.onHideCustomActionMenuItem = null
        this.onShowCustomActionMenuItem = null
        this.onDestroy = null
        // After this the instance no longer has a live screen; calling close twice only repeats
        // the nulling because every callback is already null.
        Garmevia.destroy(appId)
    }

    /**
     * onLaunch is called straight from open on the caller's thread; the other callbacks are driven
     * from outside this class.
     */
    interface LifecycleListener {
        /**
         * Triggered after calling [Miniapp.open].
         *
         * @param miniapp [Miniapp]
         */
        fun onLaunch(miniapp: Miniapp)

        /**
         * Triggered when a miniapp activity was opened/maximized.
         *
         * @param miniapp [Miniapp]
         */
        fun onResume(miniapp: Miniapp)

        /**
         * Triggered when a miniapp activity was minimized/closed.
         *
         * @param miniapp [Miniapp]
         */
        fun onPause(miniapp: Miniapp)

        /**
         * Triggered after close active mini application.
         *
         * @param miniapp [Miniapp]
         */
        fun onClose(miniapp: Miniapp)

        /**
         * Triggered when the mini application throws an error.
         *
         * @param miniapp [Miniapp]
         * @param message error message.
         */
        fun onError(miniapp: Miniapp, message: String)
    }

    /**
     *  Interface for handling a url change event in a miniapp.
     *
     */
    interface UrlChangeListener {
        /**
         * @param miniAppActivity active [GarmeviaActivity]
         * @param miniapp [Miniapp]
         * @param uri Url to go to
         */
        fun handle(miniAppActivity: GarmeviaActivity, miniapp: Miniapp, uri: Uri)
    }

    /**
     * Interface for handling a payment event in a miniapp.
     *
     */
    interface PaymentEventListener {
        /**
         * @param miniAppActivity active [GarmeviaActivity]
         * @param miniapp [Miniapp]
         * @param paymentData payment data
         */
        fun handle(miniAppActivity: GarmeviaActivity, miniapp: Miniapp, paymentData: PaymentData)
    }

    /**
     * Listener interface to handle custom events of a miniapp.
     *
     */
    interface CustomEventListener {
        /**
         * @param miniAppActivity active [GarmeviaActivity]
         * @param miniapp [Miniapp]
         * @param customEvent Custom event.
         */
        fun handle(miniAppActivity: GarmeviaActivity, miniapp: Miniapp, customEvent: CustomEvent)
    }

    /**
     * Interface to handle clicking on a custom menu item in a miniapp.
     *
     */
    interface CustomActionMenuItemClickListener {
        /**
         * Triggers in response to clicking on a custom miniapp menu item.
         *
         * @param garmeviaActivity Active [GarmeviaActivity]
         * @param miniapp [Miniapp]
         */
        fun onClick(garmeviaActivity: GarmeviaActivity, miniapp: Miniapp)
    }
}
