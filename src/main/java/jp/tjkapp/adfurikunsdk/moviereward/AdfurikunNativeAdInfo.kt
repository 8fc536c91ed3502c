/*
 * Holds a loaded native ad's worker, network key, sid and media type.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A loaded native ad, handed to the worker's listener.
 */
class AdfurikunNativeAdInfo(val worker: NativeAdWorker, val adNetworkKey: String, val sid: String) {
    var mediaTypeStatus: String = ""
}
