package com.ea.easmarthome.managers

import android.app.Activity
import android.util.Log
import com.ea.easmarthome.api.Api
import com.ea.easmarthome.models.BaseResponse
import com.ea.easmarthome.models.DeviceList
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogManager {

    /**
     * Adds an entry to the device's log on the server. A failed entry is only logged here.
     */
    fun log(activity: Activity, device: DeviceList, message: String) {
        Api.get(activity).deviceLogsAdd(device.deviceKey, message)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {}

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Log.e("LogManager", t.toString())
                }
            })
    }

    companion object {
        val shared = LogManager()
    }
}
