package com.ea.easmarthome.enums

enum class EditValueScreenType {
    ChangeName,
    ChangePassword,
    AddAppPassword,
    DeleteMyAccount,
    ChangeDeviceName,
    ChangeWiFiPassword,
    ChangePowerOnTime,
    RelayPowerOnTime,
    RelayPowerOffTime,
    DeviceType,
    DeviceNotificationSettings
}
