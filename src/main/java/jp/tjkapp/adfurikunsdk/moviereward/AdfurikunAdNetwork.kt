/*
 * Registry of the ad networks and the option keys each requires.
 */
package jp.tjkapp.adfurikunsdk.moviereward

object AdfurikunAdNetwork {

    /**
     * Each ad network with the option keys that it needs.
     */
    enum class AdNetwork(val paramKeys: List<String>) {
        AMOAD(listOf("sid"))
    }
}
