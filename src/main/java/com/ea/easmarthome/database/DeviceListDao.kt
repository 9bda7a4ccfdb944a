package com.ea.easmarthome.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ea.easmarthome.models.DeviceList

@Dao
interface DeviceListDao {
    @Query("SELECT * FROM DeviceList")
    suspend fun getAllDevices(): List<DeviceList>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(device: DeviceList)

    @Delete
    suspend fun delete(device: DeviceList)
}
