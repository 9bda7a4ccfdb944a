/*
 * Nothing is fetched, and a String default "true" reads false, unlike Firebase.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task

/**
 * Stand-in for Firebase Remote Config, which can't be had here: with no console behind it, a fetch
 * brings nothing new and every value is the default that the app sets.
 */
class FirebaseRemoteConfig private constructor() {

    private val defaults = mutableMapOf<String, Any>()

    fun setDefaultsAsync(defaults: Map<String, Any>) {
        this.defaults.putAll(defaults)
    }

    fun fetchAndActivate() = Task<Boolean>()

    fun getBoolean(key: String) = defaults[key] as? Boolean ?: false

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
