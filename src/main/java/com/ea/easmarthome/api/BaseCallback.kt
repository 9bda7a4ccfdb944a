package com.ea.easmarthome.api

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.ea.easmarthome.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Hands a response's body to onSuccess. A failed call or an HTTP error hides the loading view and
 * shows the error alert.
 */
abstract class BaseCallback<T>(private val activity: FragmentActivity) : Callback<T> {

    abstract fun onSuccess(body: T)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        if (response.isSuccessful && body != null) onSuccess(body)
        else onFailure(call, HttpException(response))
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        Log.e("BaseCallback", t.toString())
        activity.showErrorAlert(R.string.an_error_occurred)
    }
}
