/*
 * Collects bid tokens from several ad networks in parallel for one request and reports them to one
 * listener exactly once per accepted load. loadTokens filters the configured networks, sets
 * pendingCount to the number it will wait for, and starts one fetch per network. Each handled
 * outcome, whether success, blank token, disabled SDK, missing ids, init failure or exception,
 * ends in storeToken, which counts the network as done and keeps non-blank tokens. finish runs
 * when the count reaches zero or when the timeout posted on a private HandlerThread fires. It then
 * cancels the timeout, stops the thread and passes on whatever tokens have been gathered so far.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.os.Handler
import android.os.HandlerThread

import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.unity3d.ads.AdFormat
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds

import jp.tjkapp.adfurikunsdk.moviereward.AdInfoInitSettings
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoInitSettings.AdNetworkParam
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorkerCommon
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * RTB BidTokenの並列非同期取得マネージャ
 *
 * 対応ネットワーク: Pangle(bytedance), Unity Ads
 */
internal class AdfurikunRTBTokenManager {

    /**
     * Replaced on each accepted load; invoked only from finish.
     */
    private var listener: Listener? = null
    /**
     * True from an accepted loadTokens until finish; while false, storeToken drops results, so
     * callbacks arriving after the timeout are ignored.
     */
    private var loading = false
    /**
     * Holds only non-blank tokens and is handed to the listener as is; it stays null when no
     * network qualifies.
     */
    private var tokens: HashMap<String, String>? = null
    /**
     * Networks still awaited; storeToken decrements it and finish fires at zero.
     */
    private var pendingCount = 0
    private var appId: String = ""

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var timeoutRunnable: Runnable? = null

    /**
     * Request start time per network key, cleared on every load; a key with no entry yields a
     * latency of 0.
     */
    private val requestTimes = HashMap<String, Long>()

    companion object {
        // Compared against adNetworkKey to pick the fetch path; params with these keys count as
        // RTB even when their type is not "rtb".
        private const val AD_NETWORK_KEY_PANGLE = "7500"
        private const val AD_NETWORK_KEY_UNITY = "7501"
    }

    interface Listener {
        /**
         * トークン取得完了通知
         * @param bidKeyTokenMap ネットワークキー→トークンのマップ(null=RTB対象ネットワークなし)
         */
        fun onSuccess(bidKeyTokenMap: HashMap<String, String>?)
    }

    /**
     * 全RTBネットワークのBidTokenを並列取得開始
     * @param getInfo 広告リクエスト情報
     * @param adInfoInitSettings タイムアウトとネットワーク設定を持つAdInfoInitSettings
     * @param listener 完了通知
     */
    fun loadTokens(
        getInfo: GetInfo,
        adInfoInitSettings: AdInfoInitSettings?,
        listener: Listener?
    ) {
        // A call made while a load is in progress is dropped, and its listener is never called.
        if (loading) {
            return
        }
        loading = true
        appId = getInfo.appId
        AdfurikunEventTracker.setRequestTokenTime(appId)
        requestTimes.clear()
        this.listener = listener

        // Milliseconds; 3000 is used when no settings object is given.
        val timeout = adInfoInitSettings?.timeout ?: 3000L
        val rtbParams = filterRtbParams(adInfoInitSettings?.adNetworkParams)

        // loading is already true here, so finish(null) gets past its guard and the listener
        // receives null at once.
        if (rtbParams.isEmpty()) {
            finish(null)
            return
        }

        // Both the map and the count must be set before any fetch starts, because a fetch can call
        // storeToken synchronously. With two disabled networks, for example, the count goes 2, 1,
        // 0 and finish runs before the timeout would be posted.
        tokens = HashMap()
        pendingCount = rtbParams.size

        // Keys that match neither network are stored as blank right away, which counts them as
        // done without a token.
        rtbParams.values.forEach { param ->
            when (param.adNetworkKey) {
                AD_NETWORK_KEY_PANGLE -> loadPangleToken(getInfo, param)
                AD_NETWORK_KEY_UNITY -> loadUnityAdsToken(getInfo, param)
                else -> storeToken(param.adNetworkKey, "")
            }
        }

        // タイムアウト設定（全トークンが同期的に揃った場合は不要）
        if (loading) {
            // The timeout reports the partial map and runs on the handler thread, so the listener
            // may be called from that thread.
            timeoutRunnable = Runnable {
                finish(tokens)
            }
            getOrCreateHandler()?.postDelayed(timeoutRunnable!!, timeout)
        }
    }

    /**
     * Keyed by adNetworkKey, so when two params share a key, the one iterated last is kept.
     */
    private fun filterRtbParams(adNetworkParams: HashMap<String, AdNetworkParam>?): HashMap<String, AdNetworkParam> {
        val rtbParams = HashMap<String, AdNetworkParam>()
        adNetworkParams?.values?.forEach { param ->
            if (param.type == "rtb" ||
                AD_NETWORK_KEY_PANGLE == param.adNetworkKey ||
                AD_NETWORK_KEY_UNITY == param.adNetworkKey
            ) {
                rtbParams[param.adNetworkKey] = param
            }
        }
        return rtbParams
    }

    // ----------------------------------------------------
    // Pangle（byteDance）
    // ----------------------------------------------------
    private fun loadPangleToken(getInfo: GetInfo, adNetworkParam: AdNetworkParam) {
        // A disabled network is counted as done before any start time is recorded, and no tracker
        // event is sent for it.
        if (!AdNetworkWorkerCommon.isEnable(adNetworkParam.adNetworkKey, "com.bytedance.sdk.openadsdk.api.init.PAGSdk")) {
            storeToken(adNetworkParam.adNetworkKey, "")
            return
        }
        // Recorded before the try block so that the exception path can still report a latency.
        requestTimes[adNetworkParam.adNetworkKey] = System.currentTimeMillis()
        try {
            val customParams = adNetworkParam.customParams
            val appId = customParams?.get("appid") ?: ""
            val slotId = customParams?.get("ad_slot_id") ?: ""
            // Missing ids count as done silently, without a fail event.
            if (appId.isBlank() || slotId.isBlank()) {
                storeToken(adNetworkParam.adNetworkKey, "")
                return
            }

            val rtbRequest = PAGBiddingRequest()
            rtbRequest.setSlotId(slotId)
            rtbRequest.setAdxId("302")

            // Shared by the already-initialized path and the init-success path. A null or blank
            // token is stored as blank and reported as a failure with code 0.
            val tokenCallback: (String?) -> Unit = { token ->
                val validToken = token?.takeIf { it.isNotBlank() } ?: ""
                storeToken(adNetworkParam.adNetworkKey, validToken)
                if (validToken.isNotBlank()) {
                    AdfurikunEventTracker.sendRTBInfoFetchTokenSuccess(
                        getInfo,
                        adNetworkParam.adNetworkKey,
                        getTokenLatency(adNetworkParam.adNetworkKey)
                    )
                } else {
                    val eventErrorInfo = EventErrorInfo(
                        "token_fail",
                        0,
                        "token is null or blank"
                    )
                    AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                        getInfo,
                        adNetworkParam.adNetworkKey,
                        getTokenLatency(adNetworkParam.adNetworkKey),
                        eventErrorInfo
                    )
                }
            }

            // If the SDK is already up, the token is requested directly. Otherwise the SDK is
            // initialized first, and PangleInitializationListener requests the token on success.
            if (PAGSdk.isInitSuccess()) {
                PAGSdk.getBiddingToken(AdfurikunSdk.getAppContext(), rtbRequest, tokenCallback)
            } else {
                val pagBuilder = PAGConfig.Builder().apply {
                    this.appId(appId)
                    useTextureView(true)
                    setUserData(AdNetworkSetting.createPangleUserData())
                    AdNetworkSetting.setPangle(this, AdfurikunSdk.isAdNetworkTestMode())
                }
                PAGSdk.init(
                    AdfurikunSdk.getAppContext(),
                    pagBuilder.build(),
                    PangleInitializationListener(
                        rtbRequest = rtbRequest,
                        callback = tokenCallback,
                        tokenManagerRef = this,
                        getInfo = getInfo,
                        adNetworkParam = adNetworkParam
                    )
                )
            }
        } catch (e: Exception) {
            // Code 1 separates thrown exceptions from blank tokens, which use code 0.
            storeToken(adNetworkParam.adNetworkKey, "")
            val eventErrorInfo = EventErrorInfo(
                "token_fail",
                1,
                "exception in loadPangleToken: ${e.message ?: "unknown error"}"
            )
            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                getInfo,
                adNetworkParam.adNetworkKey,
                getTokenLatency(adNetworkParam.adNetworkKey),
                eventErrorInfo
            )
        }
    }

    // PangleのSDK初期化コールバック
    private class PangleInitializationListener(
        private val rtbRequest: PAGBiddingRequest,
        private val callback: (String?) -> Unit,
        private val tokenManagerRef: AdfurikunRTBTokenManager,
        private val getInfo: GetInfo,
        private val adNetworkParam: AdNetworkParam
    ) : PAGSdk.PAGInitCallback {
        /**
         * Keeps a reference to the manager so fail can store the blank token and compute latency
         * through the same path as the callback.
         */
        override fun success() {
            PAGSdk.getBiddingToken(AdfurikunSdk.getAppContext(), rtbRequest, callback)
        }

        /**
         * An init failure counts the network as done and forwards the SDK's own code and message.
         */
        override fun fail(code: Int, msg: String?) {
            tokenManagerRef.storeToken(adNetworkParam.adNetworkKey, "")
            val eventErrorInfo = EventErrorInfo(
                "token_fail",
                code,
                msg
            )
            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                getInfo,
                adNetworkParam.adNetworkKey,
                tokenManagerRef.getTokenLatency(adNetworkParam.adNetworkKey),
                eventErrorInfo
            )
        }
    }

    // ----------------------------------------------------
    // Unity Ads
    // ----------------------------------------------------
    private fun loadUnityAdsToken(getInfo: GetInfo, adNetworkParam: AdNetworkParam) {
        // The same order as Pangle: check availability, stamp the start time, validate the id,
        // then request or initialize.
        if (!AdNetworkWorkerCommon.isEnable(adNetworkParam.adNetworkKey, "com.unity3d.ads.UnityAds")) {
            storeToken(adNetworkParam.adNetworkKey, "")
            return
        }
        requestTimes[adNetworkParam.adNetworkKey] = System.currentTimeMillis()
        try {
            val customParams = adNetworkParam.customParams
            val gameId = customParams?.get("game_id") ?: ""
            // A blank game id counts as done with no event sent.
            if (gameId.isBlank()) {
                storeToken(adNetworkParam.adNetworkKey, "")
                return
            }

            val tokenCallback: (String?) -> Unit = { token ->
                val validToken = token?.takeIf { it.isNotBlank() } ?: ""
                storeToken(adNetworkParam.adNetworkKey, validToken)
                if (validToken.isNotBlank()) {
                    AdfurikunEventTracker.sendRTBInfoFetchTokenSuccess(
                        getInfo,
                        adNetworkParam.adNetworkKey,
                        getTokenLatency(adNetworkParam.adNetworkKey)
                    )
                } else {
                    val eventErrorInfo = EventErrorInfo(
                        "token_fail",
                        0,
                        "token is null or blank"
                    )
                    AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                        getInfo,
                        adNetworkParam.adNetworkKey,
                        getTokenLatency(adNetworkParam.adNetworkKey),
                        eventErrorInfo
                    )
                }
            }

            // A rewarded-format token is requested both here and after initialization completes,
            // and both paths go through tokenCallback.
            if (UnityAds.isInitialized()) {
                UnityAds.getToken(TokenConfiguration(AdFormat.REWARDED)) { token ->
                    tokenCallback(token)
                }
            } else {
                UnityAds.initialize(
                    AdfurikunSdk.getAppContext(),
                    gameId,
                    AdfurikunSdk.isAdNetworkTestMode(),
                    object : IUnityAdsInitializationListener {
                        override fun onInitializationComplete() {
                            UnityAds.getToken(TokenConfiguration(AdFormat.REWARDED)) { token ->
                                tokenCallback(token)
                            }
                        }

                        // The error's enum ordinal is used as the event code, or 0 when the error
                        // is null.
                        override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
                            storeToken(adNetworkParam.adNetworkKey, "")
                            val eventErrorInfo = EventErrorInfo(
                                "token_fail",
                                error?.ordinal ?: 0,
                                message
                            )
                            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                                getInfo,
                                adNetworkParam.adNetworkKey,
                                getTokenLatency(adNetworkParam.adNetworkKey),
                                eventErrorInfo
                            )
                        }
                    }
                )
            }
        } catch (e: Exception) {
            // An exception anywhere in the setup is treated like a failed fetch, so the count
            // still reaches zero.
            storeToken(adNetworkParam.adNetworkKey, "")
            val eventErrorInfo = EventErrorInfo(
                "token_fail",
                1,
                "exception in loadUnityAdsToken: ${e.message ?: "unknown error"}"
            )
            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                getInfo,
                adNetworkParam.adNetworkKey,
                getTokenLatency(adNetworkParam.adNetworkKey),
                eventErrorInfo
            )
        }
    }

    // ----------------------------------------------------
    // 内部メソッド
    // ----------------------------------------------------
    @Synchronized
    private fun storeToken(adNetworkKey: String, token: String) {
        // Synchronized with finish on the same monitor, so the count, the map and the loading flag
        // change together. Blank tokens decrement the count but are not stored.
        if (loading) {
            pendingCount--
            if (token.isNotBlank()) {
                tokens?.put(adNetworkKey, token)
            }
            // finish is entered while this lock is still held, which the re-entrant monitor
            // allows.
            if (pendingCount == 0) {
                finish(tokens)
            }
        }
    }

    /**
     * Created lazily, only when a timeout is needed. finish clears the handler, so the next load
     * starts a new thread.
     */
    private fun getOrCreateHandler(): Handler? {
        if (handler == null) {
            val thread = HandlerThread("AdfurikunRTBTokenManager")
            thread.start()
            handlerThread = thread
            handler = Handler(thread.looper)
        }
        return handler
    }

    /**
     * Time elapsed since this network's request started, or 0 when no start was recorded.
     */
    private fun getTokenLatency(adNetworkKey: String): Long {
        return requestTimes[adNetworkKey]?.let {
            System.currentTimeMillis() - it
        } ?: 0L
    }

    @Synchronized
    private fun finish(result: HashMap<String, String>?) {
        // Only the first call per load gets through; a later timeout or a late token is a no-op.
        if (loading) {
            loading = false
            // The pending timeout is removed before the thread is stopped, so it cannot report a
            // second time.
            timeoutRunnable?.let { handler?.removeCallbacks(it) }
            timeoutRunnable = null
            handlerThread?.quitSafely()
            handlerThread = null
            handler = null
            AdfurikunEventTracker.setResponseTokenTime(appId)
            // Called while the lock is held, on whichever thread completed the load.
            listener?.onSuccess(result)
        }
    }
}
