// Stand-in for the Unity Ads SDK (initialisation and bidding tokens): no ad server is reached. A
// game id must be digits; the token is made from the game id and the ad format.
package com.unity3d.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

enum class AdFormat { REWARDED }

class TokenConfiguration(val adFormat: AdFormat)

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?)
}

fun interface IUnityAdsTokenListener {
    fun onUnityAdsTokenReady(token: String?)
}

object UnityAds {

    enum class UnityAdsInitializationError { INVALID_ARGUMENT }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The game id that the SDK was initialised with; a test sets it back to null for a new app process. */
    internal var gameId: String? = null

    fun isInitialized(): Boolean {
        return gameId != null
    }

    fun initialize(context: Context?, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener?) {
        mainHandler.post {
            if (gameId.isNotEmpty() && gameId.all { it.isDigit() }) {
                this.gameId = gameId
                listener?.onInitializationComplete()
            } else {
                listener?.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "invalid game id: $gameId")
            }
        }
    }

    fun getToken(tokenConfiguration: TokenConfiguration, listener: IUnityAdsTokenListener) {
        mainHandler.post {
            val token = gameId?.let { "$it:${tokenConfiguration.adFormat}" }
            listener.onUnityAdsTokenReady(token?.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) })
        }
    }
}
