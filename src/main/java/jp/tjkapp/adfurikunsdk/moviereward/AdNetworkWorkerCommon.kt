/*
 * Base state for ad network workers: subclasses fill the protected fields and name themselves, and
 * the shared helpers build log prefixes, send load failures to the event tracker and test whether
 * an SDK class can be loaded.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * What every ad network worker shares: its app id, options, test mode and SDK state.
 */
abstract class AdNetworkWorkerCommon {

    protected var mAppId: String = ""
    protected var mOptions: Bundle? = null
    protected var mIsTestMode = false
    protected var mSdkVersion: String = ""
    protected var mIsSdkInitialized = false

    abstract fun getAdNetworkKey(): String

    abstract fun getAdNetworkName(): String

    fun logPrefix(): String {
        // Example: name AmoAd and key 6000 give AmoAd(6000), the prefix that the tests' initFail
        // messages start with.
        return "${getAdNetworkName()}(${getAdNetworkKey()})"
    }

    fun getOptions(): Bundle? {
        return mOptions
    }

    fun appId(): String {
        return mAppId
    }

    fun sendLoadFail(adNetworkKey: String, errorCode: Int, errorMessage: String?) {
        AdfurikunEventTracker.sendLoadFail(mAppId, adNetworkKey, EventErrorInfo("load_fail", errorCode, errorMessage))
    }

    companion object {
        fun isEnable(adNetworkKey: String, className: String): Boolean {
            return try {
                // Class.forName also initialises the class; only ClassNotFoundException is caught.
                Class.forName(className)
                true
            } catch (e: ClassNotFoundException) {
                LogUtil.d("adfurikun", "$adNetworkKey: $className is not found")
                false
            }
        }
    }
}
