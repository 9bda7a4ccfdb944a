package com.ea.easmarthome.helpers

import android.content.Context
import android.os.Build
import com.ea.easmarthome.enums.Keys

class Helper {
    val deviceName: String = Build.MANUFACTURER
    val deviceModel: String = Build.MODEL
    val deviceVersion: String = Build.VERSION.RELEASE
    val appVersion = "1.7.15"
    val userAgent = System.getProperty("http.agent") ?: ""
    /**
     * No push service is in the app, so there is no token to hand on.
     */
    val notificationToken = ""

    private fun preferences(context: Context) =
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    fun getPreferences(context: Context, key: Keys): String? =
        preferences(context).getString(key.name, null)

    fun getPreferences(context: Context, key: Keys, defaultValue: Boolean) =
        preferences(context).getBoolean(key.name, defaultValue)

    fun setPreferences(context: Context, key: Keys, value: String) =
        preferences(context).edit().putString(key.name, value).apply()

    fun setPreferences(context: Context, key: Keys, value: Boolean) =
        preferences(context).edit().putBoolean(key.name, value).apply()

    fun removePreferences(context: Context, key: Keys) =
        preferences(context).edit().remove(key.name).apply()

    companion object {
        val shared = Helper()
    }
}
