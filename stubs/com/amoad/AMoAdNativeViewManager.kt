// Stand-in for the AMoAd SDK (native video ads): no ad server is reached. A prepared sid's ad is
// delivered to the view bound to it, which plays a clip once it is attached.
package com.amoad

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout

fun interface AMoAdNativeFailureListener {
    fun onFailure(sid: String?, tag: String?, templateView: View?)
}

interface AMoAdNativeListener {
    enum class Result { Success, Failure }

    fun onReceived(sid: String, tag: String, templateView: View, result: Result)
    fun onImageReceived(sid: String, tag: String, templateView: View, result: Result)
    fun onIconReceived(sid: String, tag: String, templateView: View, result: Result)
    fun onClicked(sid: String, tag: String, templateView: View)
}

class AMoAdNativeViewManager private constructor() {

    private class Binding(val view: View, val failureListener: AMoAdNativeFailureListener?, val nativeListener: AMoAdNativeListener?)

    private val preparedSids = HashSet<String>()
    private val bindings = HashMap<String, Binding>()

    fun prepareAd(sid: String?, loadIcon: Boolean, loadImage: Boolean) {
        require(sid != null && sid.matches(Regex("[0-9A-Za-z]+"))) { "malformed sid: $sid" }
        preparedSids.add(sid)
    }

    fun renderAd(
        sid: String?, tag: String, templateView: View?, failureListener: AMoAdNativeFailureListener?,
        nativeListener: AMoAdNativeListener?, imageLoader: Any?, option: Any?
    ) {
        bindings["$sid/$tag"] = Binding(templateView ?: return, failureListener, nativeListener)
    }

    fun updateAd(sid: String?, tag: String) {
        val binding = bindings["$sid/$tag"] ?: return
        val view = binding.view
        mainHandler.post {
            if (sid == null || sid !in preparedSids) {
                binding.failureListener?.onFailure(sid, tag, view)
                return@post
            }
            Log.d("AMoAd", "deliver $sid/$tag, test mode: $isTestMode")
            val listener = binding.nativeListener
            val received = resultOf("onReceived")
            listener?.onReceived(sid, tag, view, received)
            if (received != AMoAdNativeListener.Result.Success) return@post
            val image = resultOf("onImageReceived")
            listener?.onImageReceived(sid, tag, view, image)
            listener?.onIconReceived(sid, tag, view, AMoAdNativeListener.Result.Success)
            if (image == AMoAdNativeListener.Result.Success) {
                (view as? AMoAdNativeMainVideoView)?.deliver { listener?.onClicked(sid, tag, view) }
            }
        }
    }

    companion object {
        private var instance: AMoAdNativeViewManager? = null
        internal val mainHandler = Handler(Looper.getMainLooper())
        var isTestMode = false

        /** Set by a test: the callback ("onReceived", "onImageReceived" or "onFailed") that answers with a failure. */
        var failure: String? = null

        private fun resultOf(callback: String) =
            if (failure == callback) AMoAdNativeListener.Result.Failure else AMoAdNativeListener.Result.Success

        fun getInstance(context: Context?): AMoAdNativeViewManager {
            return instance ?: AMoAdNativeViewManager().also { instance = it }
        }
    }
}

class AMoAdNativeMainVideoView(context: Context) : FrameLayout(context) {

    interface Listener {
        fun onStart(amoadNativeMainVideoView: AMoAdNativeMainVideoView?)
        fun onComplete(amoadNativeMainVideoView: AMoAdNativeMainVideoView?)
        fun onFailed(amoadNativeMainVideoView: AMoAdNativeMainVideoView?)
    }

    private var listener: Listener? = null
    private var delivered = false

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    internal fun deliver(onClicked: () -> Unit) {
        setOnClickListener { onClicked() }
        delivered = true
        if (isAttachedToWindow) play()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (delivered) play()
    }

    private fun play() {
        val handler = AMoAdNativeViewManager.mainHandler
        if (AMoAdNativeViewManager.failure == "onFailed") {
            handler.post { listener?.onFailed(this) }
            return
        }
        handler.post { listener?.onStart(this) }
        handler.postDelayed({ listener?.onComplete(this) }, CLIP_MILLIS)
    }

    companion object {
        const val CLIP_MILLIS = 15_000L
    }
}
