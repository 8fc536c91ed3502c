/*
 * Every public send method funnels into send, which builds one flat JSON object of event name, app
 * id, network key, optional latency and optional error fields, and logs it under the adfurikun
 * tag, where the tests read it back. Token request and response times are kept per app id.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import java.util.concurrent.ConcurrentHashMap

import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import org.json.JSONObject

/**
 * Builds the SDK's events as JSON and writes them to the log.
 */
object AdfurikunEventTracker {

    // The times are set from the main thread and from the token timeout's thread.
    private val requestTokenTimes = ConcurrentHashMap<String, Long>()
    private val responseTokenTimes = ConcurrentHashMap<String, Long>()

    fun setRequestTokenTime(appId: String) {
        // A later call for the same app id overwrites the earlier time.
        requestTokenTimes[appId] = System.currentTimeMillis()
    }

    fun setResponseTokenTime(appId: String) {
        responseTokenTimes[appId] = System.currentTimeMillis()
    }

    fun sendRTBInfoFetchTokenSuccess(getInfo: GetInfo, adNetworkKey: String, latency: Long) {
        send("rtb_info_fetch_token_success", getInfo.appId, adNetworkKey, latency, null)
    }

    fun sendRTBInfoFetchTokenFail(getInfo: GetInfo, adNetworkKey: String, latency: Long, eventErrorInfo: EventErrorInfo) {
        send("rtb_info_fetch_token_fail", getInfo.appId, adNetworkKey, latency, eventErrorInfo)
    }

    fun sendLoadFail(appId: String, adNetworkKey: String, eventErrorInfo: EventErrorInfo) {
        send("load_fail", appId, adNetworkKey, null, eventErrorInfo)
    }

    private fun send(name: String, appId: String, adNetworkKey: String, latency: Long?, eventErrorInfo: EventErrorInfo?) {
        val event = JSONObject()
            .put("event", name)
            .put("app_id", appId)
            .put("adnetwork_key", adNetworkKey)
            .putOpt("latency", latency)
        eventErrorInfo?.let {
            // error_message is likewise optional, while error_type and error_code are always
            // written when error info is given.
            event.put("error_type", it.errorType).put("error_code", it.errorCode).putOpt("error_message", it.errorMessage)
        }
        LogUtil.d("adfurikun", "event: $event")
    }
}
