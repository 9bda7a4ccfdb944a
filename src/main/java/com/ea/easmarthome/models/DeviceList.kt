package com.ea.easmarthome.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A device of the user, as the server lists it and the local cache keeps it. An empty key means
 * the device has none.
 */
@Entity
data class DeviceList(
    @PrimaryKey val deviceKey: String,
    val deviceType: Int,
    val authorization: Int,
    val deviceName: String?
) : Serializable
