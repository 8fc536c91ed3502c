/*
 * Robolectric tests of the AMoAd worker: each builds a worker with the shared recording listener,
 * drives loads by idling the main looper, and compares the recorded events, so both which
 * callbacks fired and their order are checked. Failures are forced through the AMoAd manager's
 * failure switch, which names the callback that answers with Failure.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NativeAdWorker_AmoAdTest {

    private val events = ArrayList<String>()
    private val listener = object : NativeAdWorker.Listener {
        override fun onInitFail(message: String) { events.add("initFail: $message") }
        override fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo) { events.add("loadSuccess: ${adInfo.mediaTypeStatus}") }
        override fun onLoadFail(error: AdNetworkError) { events.add("loadFail: ${error.adNetworkKey} ${error.errorMessage}") }
        override fun onClick() { events.add("click") }
        override fun onMovieStart() { events.add("movieStart") }
        override fun onMovieFinish(isVideoFinished: Boolean) { events.add("movieFinish") }
    }

    @Before
    fun setUp() {
        AdfurikunSdk.init(RuntimeEnvironment.getApplication())
        // failure sits in a companion object and outlives each test, so it is cleared here.
        AMoAdNativeViewManager.failure = null
    }

    private fun options(sid: String?) = Bundle().apply { putString("sid", sid) }

    /**
     * The default sid matches the alphanumeric pattern that prepareAd accepts; init must precede
     * initWorker because it stores the options that hold the sid.
     */
    private fun worker(sid: String? = "62056d310111552c") = NativeAdWorker_AmoAd("6000").apply {
        init("app1", options(sid), listener)
        initWorker()
    }

    private fun load(worker: NativeAdWorker) {
        worker.loadAd()
        // idle runs the posted delivery and every callback it chains, so the results are final on
        // return.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun attach(worker: NativeAdWorker): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(worker.getNativeAdView())
        return activity
    }

    @Test
    fun initWorkerPreparesTheAdAndSavesItsState() {
        val worker = worker()
        assertTrue(worker.isSdkInitialized())
        assertTrue(worker.getNativeAdView() is AMoAdNativeMainVideoView)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("adfurikun_adnw_state_app1", Context.MODE_PRIVATE)
        // NOTHING is the state left after a successful initWorker, stored under the network key in
        // the app1 preferences file.
        assertEquals("NOTHING", prefs.getString("6000", null))
        assertTrue(worker.isCheckParams(options("62056d310111552c")))
        // A blank sid fails because isNullOrBlank is true for it.
        assertFalse(worker.isCheckParams(options(" ")))
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun initWorkerFailsOnEmptyOrInvalidSid() {
        assertFalse(worker(null).isSdkInitialized())
        assertFalse(worker("not a sid").isSdkInitialized())
        // A null sid is reported as empty; not a sid contains spaces, so prepareAd's pattern
        // rejects it and it is reported as invalid.
        assertEquals(listOf("initFail: AmoAd(6000): init is failed. sid is empty", "initFail: AmoAd(6000): init is failed. sid is invalid"), events)
    }

    @Test
    fun onlyTheFirstSuccessfulImageReportsLoadSuccess() {
        val worker = worker()
        assertFalse(worker.isPrepared())
        load(worker)
        // The second load delivers a second image, yet loadSuccess is expected only once.
        load(worker)
        assertTrue(worker.isPrepared())
        assertEquals(listOf("loadSuccess: Movie"), events)
    }

    @Test
    fun failedResultsReportLoadFail() {
        val worker = worker()
        // With onReceived failing, updateAd stops after that callback; with onImageReceived
        // failing, the receive succeeds but the image fails and the video is never delivered.
        AMoAdNativeViewManager.failure = "onReceived"
        load(worker)
        AMoAdNativeViewManager.failure = "onImageReceived"
        load(worker)
        assertFalse(worker.isPrepared())
        assertTrue(ShadowLog.getLogsForTag("adfurikun").any { "\"event\":\"load_fail\"" in it.msg && "Failure" in it.msg })
        // onFailed lets the load succeed and fails playback instead: attach starts play, which
        // posts onFailed, giving the final loadFail with a null message.
        AMoAdNativeViewManager.failure = "onFailed"
        load(worker)
        attach(worker)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loadFail: 6000 Failure", "loadFail: 6000 Failure", "loadSuccess: Movie", "loadFail: 6000 null"), events)
    }

    @Test
    fun setupWaitsForTheImageAndChangeAdSizeDoesNot() {
        val worker = worker()
        val view = worker.getNativeAdView()!!
        worker.setup(320, 180)
        // setup before an image has arrived leaves layoutParams unset, while changeAdSize applies
        // at once.
        assertNull(view.layoutParams)
        worker.changeAdSize(640, 360)
        assertEquals(640, view.layoutParams.width)
        load(worker)
        worker.setup(320, 180)
        assertEquals(180, view.layoutParams.height)
    }

    @Test
    fun playbackReportsStartAndFinishOnceAndClicks() {
        val worker = worker()
        load(worker)
        val activity = attach(worker)
        val looper = shadowOf(Looper.getMainLooper())
        // One clip length runs onStart and the delayed onComplete; reattaching starts play again,
        // yet only one movieStart and one movieFinish are expected.
        looper.idleFor(Duration.ofMillis(AMoAdNativeMainVideoView.CLIP_MILLIS))
        activity.setContentView(FrameLayout(activity))
        activity.setContentView(worker.getNativeAdView())
        looper.idleFor(Duration.ofMillis(AMoAdNativeMainVideoView.CLIP_MILLIS))
        worker.getNativeAdView()!!.performClick()
        assertEquals(listOf("loadSuccess: Movie", "movieStart", "movieFinish", "click"), events)
    }

    @Test
    fun destroyDropsTheAdAndLaterLoadsDoNothing() {
        val worker = worker()
        worker.destroy()
        assertNull(worker.getNativeAdView())
        // After destroy the view is null and a load reaches no listener.
        load(worker)
        assertFalse(worker.isPrepared())
        assertEquals(emptyList<String>(), events)
    }
}
