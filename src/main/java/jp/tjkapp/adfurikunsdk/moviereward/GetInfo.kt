package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The ad request's info.
 */
class GetInfo(val appId: String)
