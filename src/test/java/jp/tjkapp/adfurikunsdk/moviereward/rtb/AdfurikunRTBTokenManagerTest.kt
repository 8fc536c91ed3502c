/*
 * Tests of AdfurikunRTBTokenManager.loadTokens against the Pangle and Unity Ads SDK classes,
 * checking the map of network key to bid token handed to the listener and the events logged on the
 * way. Deliveries are collected in order, and a latch lets a test wait for one that may come from
 * another thread. setUp clears both SDKs' saved ids, so every test starts uninitialised.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.os.Looper
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.unity3d.ads.UnityAds
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoInitSettings
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoInitSettings.AdNetworkParam
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AdfurikunRTBTokenManagerTest {

    private val manager = AdfurikunRTBTokenManager()
    private val results = ArrayList<HashMap<String, String>?>()
    /**
     * Opens on the first delivery only; later ones still reach results.
     */
    private val delivered = CountDownLatch(1)
    private val listener = object : AdfurikunRTBTokenManager.Listener {
        override fun onSuccess(bidKeyTokenMap: HashMap<String, String>?) {
            results.add(bidKeyTokenMap)
            delivered.countDown()
        }
    }

    @Before
    fun setUp() {
        AdfurikunSdk.init(RuntimeEnvironment.getApplication())
        PAGSdk.appId = null
        UnityAds.gameId = null
    }

    /**
     * The SDK's init accepts an app id only if it is all digits.
     */
    private fun pangle(appId: String, slotId: String) =
        AdNetworkParam("7500", "rtb", mapOf("appid" to appId, "ad_slot_id" to slotId))

    /**
     * Its type is null, yet the tests expect a token for it.
     */
    private fun unity(gameId: String) = AdNetworkParam("7501", null, mapOf("game_id" to gameId))

    private fun load(vararg params: AdNetworkParam, timeout: Long = 3000L, listener: AdfurikunRTBTokenManager.Listener = this.listener) {
        // associateBy keys each param by adNetworkKey; a repeated key keeps the last param.
        manager.loadTokens(GetInfo("app1"), AdInfoInitSettings(timeout, HashMap(params.associateBy { it.adNetworkKey })), listener)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun events(name: String) = ShadowLog.getLogsForTag("adfurikun").map { it.msg }.filter { "\"event\":\"$name\"" in it }

    @Test
    fun loadTokensDeliversATokenForEachNetwork() {
        load(pangle("8025677", "980088188"), unity("1234567"))
        idle()
        // Both SDKs are initialised now, so the second load asks for the tokens directly.
        load(pangle("8025677", "980088188"), unity("1234567"))
        idle()
        assertEquals(2, results.size)
        results.forEach { assertEquals(setOf("7500", "7501"), it!!.keys) }
        assertTrue(results[0]!!.values.all { it.isNotBlank() })
        // Two networks over two loads give four success events, each carrying a latency.
        assertEquals(4, events("rtb_info_fetch_token_success").count { "\"latency\":" in it })
    }

    @Test
    fun settingsWithoutRtbParamGiveNull() {
        load(AdNetworkParam("6000", "normal", null))
        // Asserted without idling: with no rtb param, null reaches the listener during loadTokens
        // itself.
        assertEquals(listOf(null), results)
    }

    @Test
    fun missingCredentialsLeaveTheNetworkOut() {
        // An rtb network that has no token loader is left out too, without waiting for the timeout.
        load(pangle("8025677", " "), unity("1234567"), AdNetworkParam("6000", "rtb", null))
        idle()
        // A blank ad_slot_id drops Pangle quietly, without the fail event that an init failure
        // sends.
        assertEquals(setOf("7501"), results.single()!!.keys)
        assertEquals(emptyList<String>(), events("rtb_info_fetch_token_fail"))
    }

    @Test
    fun sdkInitFailuresLeaveTheNetworksOutAndSendFailEvents() {
        load(pangle("app", "980088188"), unity("game"))
        idle()
        // Both inits fail, so the map is empty rather than null.
        assertEquals(listOf(hashMapOf<String, String>()), results)
        val fails = events("rtb_info_fetch_token_fail")
        assertTrue(fails.any { "\"adnetwork_key\":\"7500\"" in it && "\"error_code\":4000" in it && "invalid app id: app" in it })
        // The Pangle event carries code 4000 and the message from its fail callback; the Unity
        // event carries code 0 and its listener's message.
        assertTrue(fails.any { "\"adnetwork_key\":\"7501\"" in it && "\"error_code\":0" in it && "invalid game id: game" in it })
    }

    @Test
    fun timeoutDeliversWhatHasComeAndDropsLateTokens() {
        load(pangle("8025677", "980088188"), unity("1234567"), timeout = 100L)
        val looper = shadowOf(Looper.getMainLooper())
        // Both inits run, then only the first network's token arrives before the timeout.
        repeat(3) { looper.runOneTask() }
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        // The latch waits up to five seconds, since the timeout's delivery may not run on the main
        // looper.
        assertTrue(delivered.await(5, TimeUnit.SECONDS))
        idle()
        // Idling afterwards lets the late Unity token arrive, yet the single result still holds
        // one entry.
        assertEquals(1, results.single()!!.size)
    }

    @Test
    fun loadTokensDuringALoadIsDropped() {
        load(pangle("8025677", "980088188"))
        // Starts while the first call is pending; this listener adds null if it is ever called.
        load(unity("1234567"), listener = object : AdfurikunRTBTokenManager.Listener {
            override fun onSuccess(bidKeyTokenMap: HashMap<String, String>?) {
                results.add(null)
            }
        })
        idle()
        assertEquals(setOf("7500"), results.single()!!.keys)
    }
}
