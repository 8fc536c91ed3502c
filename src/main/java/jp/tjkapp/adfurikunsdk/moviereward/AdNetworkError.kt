/*
 * A load failure for one network, with an optional code and message.
 */
package jp.tjkapp.adfurikunsdk.moviereward

data class AdNetworkError(val adNetworkKey: String, val errorCode: Int? = null, val errorMessage: String? = null)
