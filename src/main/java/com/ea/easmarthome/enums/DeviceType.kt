package com.ea.easmarthome.enums

/**
 * The device types that the server reports as DeviceList.deviceType.
 */
enum class DeviceType(val deviceType: Int) {
    SmartShutter(1),
    SmartShutterPro(2),
    SmartBuildingDoor(3),
    SmartBuildingDoorMaster(4),
    SmartGardenDoor(5),
    SmartRemoteControl(6),
    SmartRemoteControlMaster(7),
    VendinQ(8)
}
