/*
 * Holds process-wide SDK state: a registry of Miniapp instances keyed by sanitized id, the current
 * config and logger, and the most recently resumed activity. init must run before logout or
 * hideMiniapps, because both read the lateinit application, and the lifecycle callbacks init
 * registers keep topActivity current. Miniapp tasks are told apart from host tasks by the
 * "garmevia_app_id" extra on their base intent. logout closes those tasks and wipes SDK
 * preferences, web storage and cookies, while hideMiniapps marks them minimized and brings a host
 * task forward.
 */
package com.garmevia.sdk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.garmevia.log.DefaultLogger
import com.garmevia.log.InternalLogger
import com.garmevia.log.Logger
import sdk.core.log.reporting.LogReporter
import sdk.core.log.reporting.LogReporterConfig
import java.io.File

object Garmevia {
    /**
     * Keys have every "/" removed by getMiniapp, but getExistingMiniapp and destroy look up the id
     * exactly as given, so an id containing "/" is found only through getMiniapp.
     */
    private val miniapps = hashMapOf<String, Miniapp>()
    private lateinit var application: Application

    private var _config: Config = Config.Builder().build()
    private var _logger: Logger = DefaultLogger(false)

    internal val config get() = _config
    /**
     * Built from the _logger value of the moment, so a later setLogger reaches every message.
     */
    internal val logger get() = InternalLogger(_logger, LogReporter(LogReporterConfig.defaultConfig))

    private var topActivity: Activity? = null

    internal val miniappStates = mutableMapOf<String, Bundle>()

    fun init(application: Application): Garmevia {
        this.application = application

        // Keeps track of the activity currently shown to the user
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                topActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            // Clears the reference only when the destroyed activity is the one held, so destroying
            // an older activity after a newer one resumed keeps the newer one.
            override fun onActivityDestroyed(activity: Activity) {
                if (topActivity == activity) {
                    topActivity = null
                }
            }
        })

        return this
    }

    fun setConfig(config: Config): Garmevia {
        this._config = config

        return this
    }

    fun setLogger(logger: Logger): Garmevia {
        this._logger = logger

        return this
    }

    fun getMiniapp(appId: String): Miniapp {
        // For example, "a/b" becomes "ab", so "a/b" and "ab" share one Miniapp instance.
        val appIdSanitized = appId.replace("/", "")

        var miniapp = miniapps[appIdSanitized]
        if (miniapp == null) {
            miniapp = Miniapp(appIdSanitized)
            miniapps[appIdSanitized] = miniapp
        }
        return miniapp
    }

    fun getExistingMiniapp(appId: String): Miniapp? {
        return miniapps[appId]
    }

    fun logout() {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val miniappTasks = activityManager.appTasks
            .filter { task -> task.taskInfo.baseIntent.hasExtra("garmevia_app_id") }

        miniappTasks.forEach { task -> task.finishAndRemoveTask() }

        val sharedPreferencesFiles =
            File(application.applicationInfo.dataDir, "shared_prefs").listFiles()

        // listFiles returns null when the directory is missing: there are then no preferences to
        // clear, and web storage and cookies are cleared all the same.
        for (file in sharedPreferencesFiles.orEmpty()) {
            // Only preference files with the SDK prefix are cleared, and the file name minus
            // ".xml" is the name getSharedPreferences expects; apply commits the change
            // asynchronously.
            if (file.name.startsWith("GarmeviaSDK_")) {
                val preferencesName = file.name.removeSuffix(".xml")
                application.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                    .edit().clear().apply()
            }
        }

        WebStorage.getInstance().deleteAllData()

        CookieManager.getInstance().run {
            removeAllCookies(null)
            flush()
        }
    }

    fun hideMiniapps() {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Tasks whose id has no registered Miniapp are skipped by the safe call.
        activityManager.appTasks
            .filter { task -> task.taskInfo.baseIntent.hasExtra("garmevia_app_id") }
            .forEach { task ->
                getExistingMiniapp(task.taskInfo.baseIntent.getStringExtra("garmevia_app_id") ?: "")?.isMinimized =
                    true
            }

        val nonMiniappTasks = activityManager.appTasks
            .filter { task -> !task.taskInfo.baseIntent.hasExtra("garmevia_app_id") }

        // With no host task, nothing is moved to the front and the miniapp tasks stay where they
        // are.
        if (nonMiniappTasks.isNotEmpty()) {
            nonMiniappTasks.first().moveToFront()
            // Passing 0 for both animations suppresses the transition for the task switch.
            topActivity?.overridePendingTransition(0, 0)
        }
    }

    /**
     * Removes by exact key, so the next getMiniapp for this id builds a fresh Miniapp.
     */
    internal fun destroy(appId: String) {
        miniapps.remove(appId)
    }
}
