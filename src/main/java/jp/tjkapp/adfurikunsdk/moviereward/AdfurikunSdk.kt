/*
 * Process-wide holder of the application context, a main-thread Handler, and the test-mode flag
 * that NativeAdWorker.init copies.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The library's start. The app calls init once, and sets the ad networks' test mode.
 */
object AdfurikunSdk {

    @JvmField
    var appContext: Context? = null
    var mainThreadHandler: Handler? = null
        private set
    private var adNetworkTestMode = false

    fun init(context: Context) {
        // Keeps the application context rather than the one passed in, so no Activity is held
        // here.
        appContext = context.applicationContext
        mainThreadHandler = Handler(Looper.getMainLooper())
    }

    fun getAppContext(): Context? {
        return appContext
    }

    fun setAdNetworkTestMode(isTestMode: Boolean) {
        adNetworkTestMode = isTestMode
    }

    fun isAdNetworkTestMode(): Boolean {
        return adNetworkTestMode
    }
}
