package com.ea.easmarthome.managers

import com.ea.easmarthome.enums.RemoteConfigKey
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Settings the app reads from the remote config, with the app's defaults.
 */
class RemoteConfigManager {

    private val remoteConfig = FirebaseRemoteConfig.getInstance().apply {
        setDefaultsAsync(mapOf(RemoteConfigKey.ShowAds.value to true))
    }

    fun fetchRemoteConfig(completion: (success: Boolean, error: Exception?) -> Unit) {
        remoteConfig.fetchAndActivate().addOnCompleteListener {
            completion(it.isSuccessful, it.exception)
        }
    }

    fun getBoolean(key: String) = remoteConfig.getBoolean(key)

    companion object {
        val instance = RemoteConfigManager()
    }
}
