/*
 * Runs the AMoAd worker through init, load, sizing, playback, click and destroy under Robolectric,
 * then asks for bid tokens, printing every result to standard output. The ad SDK calls post their
 * callbacks to the main looper, so each step that waits for a result is followed by idling it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import java.time.Duration
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoInitSettings.AdNetworkParam
import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBTokenManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's part: an AMoAd native video ad from set-up to destroy, then RTB bid tokens.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Must come first: it sets the application context, and without it FileUtil.saveAdnwState
        // writes nothing.
        AdfurikunSdk.init(RuntimeEnvironment.getApplication())

        // sid is the only key in AdNetwork.AMOAD.paramKeys, so this bundle passes the option check
        // printed below.
        val options = Bundle().apply { putString("sid", "62056d310111552c") }
        val worker = NativeAdWorker_AmoAd("6000")
        worker.init("example_app", options, object : NativeAdWorker.Listener {
            override fun onInitFail(message: String) = println("init failed: $message")
            override fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo) =
                println("loaded: ${adInfo.adNetworkKey} sid ${adInfo.sid}, ${adInfo.mediaTypeStatus}")
            override fun onLoadFail(error: AdNetworkError) = println("load failed: $error")
            override fun onClick() = println("clicked")
            override fun onMovieStart() = println("movie started")
            override fun onMovieFinish(isVideoFinished: Boolean) = println("movie finished")
        })
        println("isCheckParams: ${worker.isCheckParams(options)}")
        // init has already stored the app id, options and listener; the tests expect initWorker to
        // report initFail for a null or malformed sid.
        worker.initWorker()
        println("initialized: ${worker.isSdkInitialized()}")
        worker.loadAd()
        mainLooper.idle()
        println("isPrepared: ${worker.isPrepared()}")

        val view = worker.getNativeAdView()!!
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The video plays only once the view is attached to a window.
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        worker.setup(640, 360)
        worker.changeAdSize(320, 180)
        println("ad size: ${view.layoutParams.width}x${view.layoutParams.height}")
        // Fifteen seconds equals CLIP_MILLIS, so both the clip's start and its delayed completion
        // run here.
        mainLooper.idleFor(Duration.ofSeconds(15))
        view.performClick()
        worker.destroy()
        println("destroyed")

        val params = hashMapOf(
            "7500" to AdNetworkParam("7500", "rtb", mapOf("appid" to "8025677", "ad_slot_id" to "980088188")),
            "7501" to AdNetworkParam("7501", "rtb", mapOf("game_id" to "1234567"))
        )
        AdfurikunRTBTokenManager().loadTokens(GetInfo("example_app"), AdInfoInitSettings(3000L, params),
            object : AdfurikunRTBTokenManager.Listener {
                override fun onSuccess(bidKeyTokenMap: HashMap<String, String>?) = println("tokens: $bidKeyTokenMap")
            })
        mainLooper.idle()
    }
}
