/*
 * Bid request settings: a timeout plus each network's parameters, keyed by network key.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AdInfoInitSettings(val timeout: Long, val adNetworkParams: HashMap<String, AdNetworkParam>) {

    class AdNetworkParam(val adNetworkKey: String, val type: String?, val customParams: Map<String, String>?)
}
