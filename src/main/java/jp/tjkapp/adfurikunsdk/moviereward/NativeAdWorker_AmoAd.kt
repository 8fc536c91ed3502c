/*
 * Adapts AMoAd native main-video ads to the NativeAdWorker lifecycle. initWorker reads the sid
 * from the options, prepares the AMoAd view manager and builds the video view with its playback
 * listener. loadAd then posts renderAd and updateAd to the main thread, passing the failure and
 * native listeners. Load success is reported only from onImageReceived, which sets imageReady;
 * isPrepared and setup depend on that flag. destroy drops the manager and the view, so loadAd
 * returns early until initWorker runs again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.amoad.AMoAdNativeFailureListener
import com.amoad.AMoAdNativeListener
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager

class NativeAdWorker_AmoAd(private val adNetworkKey: String) : NativeAdWorker() {

    /**
     * AMoAd slot id read from the options in initWorker; loadAd does nothing while it is null or
     * blank.
     */
    private var sid: String? = null
    private var viewManager: AMoAdNativeViewManager? = null
    private var mainVideoView: AMoAdNativeMainVideoView? = null
    private var nativeListener: AMoAdNativeListener? = null
    private var failureListener: AMoAdNativeFailureListener? = null
    private var videoListener: AMoAdNativeMainVideoView.Listener? = null

    /**
     * Set by the first successful image callback and checked by isPrepared, setup and later image
     * callbacks.
     */
    private var imageReady = false

    // Listeners are created lazily so they can be rebuilt after destroy()
    private fun getOrCreateFailureListener(): AMoAdNativeFailureListener {
        if (failureListener == null) {
            // Any render failure is passed on as a load failure with no detail beyond the network
            // key.
            failureListener = AMoAdNativeFailureListener { sid, tag, templateView ->
                LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeFailureListener.onFailure")
                notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            }
        }
        return failureListener!!
    }

    private fun getOrCreateNativeListener(): AMoAdNativeListener {
        if (nativeListener == null) {
            nativeListener = object : AMoAdNativeListener {
                override fun onReceived(sid: String, tag: String, templateView: View, result: AMoAdNativeListener.Result) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeListener.onReceived : ${result.name}")
                    // A success here notifies nothing; load success waits for the image callback,
                    // while a non-success result is both sent with sendLoadFail and passed to the
                    // listeners.
                    if (AMoAdNativeListener.Result.Success != result) {
                        sendLoadFail(getAdNetworkKey(), 0, result.name)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, result.name))
                    }
                }

                override fun onImageReceived(sid: String, tag: String, templateView: View, result: AMoAdNativeListener.Result) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeListener.onImageReceived : ${result.name}")
                    // Once imageReady is true, later image callbacks are ignored, so success is
                    // notified once; a failure leaves the flag false, so a later callback can
                    // still report success.
                    if (!imageReady) {
                        when (result) {
                            AMoAdNativeListener.Result.Success -> {
                                // The ad info carries this worker, the network key and the sid of
                                // the received ad.
                                val info = AdfurikunNativeAdInfo(this@NativeAdWorker_AmoAd, getAdNetworkKey(), sid)
                                info.mediaTypeStatus = "Movie"
                                notifyLoadSuccess(info)
                                imageReady = true
                            }
                            else -> {
                                sendLoadFail(getAdNetworkKey(), 0, result.name)
                                notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, result.name))
                                imageReady = false
                            }
                        }
                    }
                }

                override fun onIconReceived(sid: String, tag: String, templateView: View, result: AMoAdNativeListener.Result) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeListener.onIconReceived")
                }

                override fun onClicked(sid: String, tag: String, templateView: View) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeListener.onClicked")
                    notifyClick()
                }
            }
        }
        return nativeListener!!
    }

    private fun getOrCreateVideoListener(): AMoAdNativeMainVideoView.Listener {
        if (videoListener == null) {
            videoListener = object : AMoAdNativeMainVideoView.Listener {
                override fun onStart(amoadNativeMainVideoView: AMoAdNativeMainVideoView?) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onStart")
                    // mIsPlaying makes repeated onStart calls produce a single movie-start
                    // notification.
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }

                override fun onComplete(amoadNativeMainVideoView: AMoAdNativeMainVideoView?) {
                    LogUtil.d("adfurikun", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onComplete")
                    // The movie-finished flag likewise limits the finish notification to one per
                    // playback.
                    if (!isMovieFinished()) {
                        notifyMovieFinish(true)
                        setMovieFinished(true)
                    }
                }

                override fun onFailed(amoadNativeMainVideoView: AMoAdNativeMainVideoView?) {
                    LogUtil.d("adfurikun", "${getAdNetworkKey()}: AMoAdNativeMainVideoViewListener.onComplete")
                    // Playback failure is reported as a load failure, not as a movie failure.
                    notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                }
            }
        }
        return videoListener!!
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: AfiO init")

        // If appContext is null, neither success nor failure is notified and mIsSdkInitialized is
        // left unchanged.
        AdfurikunSdk.appContext?.let { context ->
            sid = getOptions()?.getString("sid")
            if (sid.isNullOrBlank()) {
                val msg = "${logPrefix()}: init is failed. sid is empty"
                LogUtil.d("adfurikun", msg)
                notifyInitFail(msg)
            } else {
                try {
                    // The saved state is INITIALIZING while the setup calls run and becomes
                    // NOTHING only after they all complete.
                    FileUtil.saveAdnwState(appId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                    AdNetworkSetting.setAmoAd(mIsTestMode)
                    val manager = AMoAdNativeViewManager.getInstance(context)
                    // The tag set on the video view below is the same string that loadAd passes to
                    // renderAd and updateAd.
                    manager.prepareAd(sid, true, true)
                    viewManager = manager
                    mainVideoView = AMoAdNativeMainVideoView(context).apply {
                        tag = "AMoAdNativeViewMainVideo"
                        setListener(getOrCreateVideoListener())
                    }
                    mSdkVersion = "5.2.31"
                    LogUtil.d("adfurikun", logPrefix() + ": >>>>>> sdk_version:" + mSdkVersion)
                    FileUtil.saveAdnwState(appId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                    mIsSdkInitialized = true
                } catch (e: Exception) {
                    val msg = "${logPrefix()}: init is failed. sid is invalid"
                    LogUtil.d("adfurikun", msg)
                    notifyInitFail(msg)
                }
            }
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "AmoAd"
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun getNativeAdView(): View? {
        return mainVideoView
    }

    override fun isPrepared(): Boolean {
        // Both the view and a successful image callback are required; for example, a view with no
        // image yet gives false.
        val ret = (mainVideoView != null && imageReady)
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $ret")
        return ret
    }

    override fun setup(width: Int, height: Int) {
        // Before the image is ready the size is not applied, whereas changeAdSize applies it
        // unconditionally.
        if (imageReady) {
            mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    override fun destroy() {
        super.destroy()

        viewManager = null
        // The video listener is detached before the view is released; with viewManager null,
        // loadAd returns early.
        mainVideoView?.removeAllViews()
        mainVideoView?.setListener(null)
        mainVideoView = null
        nativeListener = null
    }

    override fun loadAd() {

        if (sid.isNullOrBlank()) {
            return
        }
        // The manager is captured here, so the posted block uses it even if the field is cleared
        // before the block runs.
        val manager = viewManager ?: return

        // If mainThreadHandler is null, neither super.loadAd nor rendering happens.
        AdfurikunSdk.mainThreadHandler?.post {
            super.loadAd()
            // The failure and native listeners are created on first use here.
            manager.renderAd(sid, "AMoAdNativeViewMainVideo", mainVideoView, getOrCreateFailureListener(), getOrCreateNativeListener(), null, null)
            manager.updateAd(sid, "AMoAdNativeViewMainVideo")
        }
    }
}
