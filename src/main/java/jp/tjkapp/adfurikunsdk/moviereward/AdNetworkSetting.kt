/*
 * Helpers that push test mode into the AMoAd and Pangle SDKs, check a network's required options,
 * and build Pangle's user data.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.amoad.AMoAdNativeViewManager
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import org.json.JSONArray
import org.json.JSONObject

object AdNetworkSetting {

    fun setAmoAd(isTestMode: Boolean) {
        AMoAdNativeViewManager.isTestMode = isTestMode
    }

    fun isCheckParams(options: Bundle?, network: AdfurikunAdNetwork.AdNetwork): Boolean {
        // A null bundle or a blank value for any listed key gives false; an empty key list gives
        // true.
        return network.paramKeys.all { !options?.getString(it).isNullOrBlank() }
    }

    /**
     * Pangle's user data, naming this SDK as the mediation.
     */
    fun createPangleUserData(): String {
        return JSONArray().put(JSONObject().put("name", "mediation").put("value", "adfurikun")).toString()
    }

    fun setPangle(builder: PAGConfig.Builder, isTestMode: Boolean) {
        builder.debugLog(isTestMode)
    }
}
