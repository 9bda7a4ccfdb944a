package com.ea.easmarthome.enums

/**
 * What a list item without an intent does when tapped.
 */
enum class MenuItemAction {
    RemoveAppPassword,
    DeleteMyAccount,
    Logout,
    ConnectDeviceWiFi,
    RestartDevice,
    RemoveDevice
}
