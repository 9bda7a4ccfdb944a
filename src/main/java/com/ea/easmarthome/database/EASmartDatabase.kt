package com.ea.easmarthome.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ea.easmarthome.models.DeviceList

/**
 * The local cache of the user's devices.
 */
@Database(entities = [DeviceList::class], version = 1, exportSchema = false)
abstract class EASmartDatabase : RoomDatabase() {

    abstract fun deviceListDao(): DeviceListDao

    companion object {
        @Volatile
        private var instance: EASmartDatabase? = null

        fun getDatabase(context: Context): EASmartDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext, EASmartDatabase::class.java, "easmart.db"
            ).build().also { instance = it }
        }
    }
}
