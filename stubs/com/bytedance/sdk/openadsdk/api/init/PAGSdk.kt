// Stand-in for Pangle's SDK (initialisation and bidding tokens): no ad server is reached. An app id
// must be digits; the token is made from the app id, the slot id and the adx id.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest

class PAGConfig private constructor(val appId: String, val debugLog: Boolean) {

    class Builder {
        private var appId = ""
        private var debugLog = false

        fun appId(appId: String) = apply { this.appId = appId }
        // The stand-in draws no ads and sends no user data: these two settings have no effect here.
        fun useTextureView(useTextureView: Boolean) = this
        fun setUserData(userData: String) = this
        fun debugLog(debugLog: Boolean) = apply { this.debugLog = debugLog }
        fun build() = PAGConfig(appId, debugLog)
    }
}

object PAGSdk {

    interface PAGInitCallback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The app id that the SDK was initialised with; a test sets it back to null for a new app process. */
    internal var appId: String? = null

    fun isInitSuccess(): Boolean {
        return appId != null
    }

    fun init(context: Context?, config: PAGConfig, callback: PAGInitCallback) {
        if (config.debugLog) Log.d("PAGSdk", "init ${config.appId}")
        mainHandler.post {
            if (config.appId.isNotEmpty() && config.appId.all { it.isDigit() }) {
                appId = config.appId
                callback.success()
            } else {
                callback.fail(4000, "invalid app id: ${config.appId}")
            }
        }
    }

    fun getBiddingToken(context: Context?, request: PAGBiddingRequest, callback: (String?) -> Unit) {
        mainHandler.post {
            val token = appId?.let { "$it:${request.slotId}:${request.adxId}" }
            callback(token?.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) })
        }
    }
}
