/*
 * Native-ad layer over the common worker: init must be called first to store the app id, options,
 * listener and the SDK-wide test mode, after which a subclass prepares its SDK in initWorker and
 * then loads, sizes and shows its view. Every notify method forwards to the listener only while
 * one is set, so once destroy clears it, callbacks are dropped without error.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

/**
 * A worker that serves native ads of one ad network and reports to its listener.
 */
abstract class NativeAdWorker : AdNetworkWorkerCommon() {

    interface Listener {
        fun onInitFail(message: String)
        fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo)
        fun onLoadFail(error: AdNetworkError)
        fun onClick()
        fun onMovieStart()
        fun onMovieFinish(isVideoFinished: Boolean)
    }

    private var listener: Listener? = null
    private var movieFinished = false
    protected var mIsPlaying = false

    fun init(appId: String, options: Bundle?, listener: Listener?) {
        mAppId = appId
        mOptions = options
        // Test mode is copied here, so a later AdfurikunSdk.setAdNetworkTestMode does not reach
        // this worker until init runs again.
        mIsTestMode = AdfurikunSdk.isAdNetworkTestMode()
        this.listener = listener
    }

    abstract fun initWorker()

    abstract fun isProvideTestMode(): Boolean

    abstract fun isSdkInitialized(): Boolean

    abstract fun isCheckParams(options: Bundle?): Boolean

    abstract fun getNativeAdView(): View?

    abstract fun isPrepared(): Boolean

    abstract fun setup(width: Int, height: Int)

    abstract fun changeAdSize(width: Int, height: Int)

    open fun loadAd() {
        LogUtil.d("adfurikun", "${logPrefix()}: loadAd")
    }

    open fun destroy() {
        // After this every notify call is a no-op; the tests expect no events once destroy has
        // run.
        listener = null
    }

    fun isMovieFinished(): Boolean {
        return movieFinished
    }

    fun setMovieFinished(isFinished: Boolean) {
        movieFinished = isFinished
    }

    fun notifyInitFail(message: String) {
        listener?.onInitFail(message)
    }

    fun notifyLoadSuccess(adInfo: AdfurikunNativeAdInfo) {
        listener?.onLoadSuccess(adInfo)
    }

    fun notifyLoadFail(error: AdNetworkError) {
        listener?.onLoadFail(error)
    }

    fun notifyClick() {
        listener?.onClick()
    }

    fun notifyMovieStart() {
        listener?.onMovieStart()
    }

    fun notifyMovieFinish(isVideoFinished: Boolean) {
        listener?.onMovieFinish(isVideoFinished)
    }
}
