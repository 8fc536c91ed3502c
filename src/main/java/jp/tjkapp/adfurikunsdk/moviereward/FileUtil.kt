/*
 * Persists ad network states by enum name; writes are skipped until AdfurikunSdk.init has set the
 * context.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

object FileUtil {

    enum class AdnwState {
        INITIALIZING,
        NOTHING
    }

    /**
     * Keeps each ad network's state per app id in the app's private preferences.
     */
    fun saveAdnwState(appId: String, adNetworkKey: String, state: AdnwState) {
        AdfurikunSdk.appContext
            ?.getSharedPreferences("adfurikun_adnw_state_$appId", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(adNetworkKey, state.name)
            ?.apply()
    }
}
