package com.ea.easmarthome.enums

enum class RemoteConfigKey(val value: String) {
    ShowAds("ShowAds")
}
