/*
 * The type, code and optional message of a failed event.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class EventErrorInfo(val errorType: String, val errorCode: Int, val errorMessage: String?)
