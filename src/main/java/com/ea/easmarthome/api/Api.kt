package com.ea.easmarthome.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ea.easmarthome.R
import com.ea.easmarthome.models.BaseResponse
import com.ea.easmarthome.models.CheckForUpdatesAllResponse
import com.ea.easmarthome.models.DeviceConfigurationsGetConfigurationsResponse
import com.ea.easmarthome.models.DeviceGetAllResponse
import com.ea.easmarthome.models.SubscriptionGetExpiryDateResponse
import com.ea.easmarthome.models.SubscriptionResponse
import com.ea.easmarthome.objects.User
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's REST API. Every request carries the signed-in user's UUID in the UserUuid header.
 */
interface Api {
    @POST("device/add")
    fun deviceAdd(@Query("deviceKey") deviceKey: String): Call<BaseResponse>

    @POST("device/getAll")
    fun deviceGetAll(): Call<DeviceGetAllResponse>

    @POST("device/checkForUpdatesAll")
    fun deviceCheckForUpdatesAll(): Call<CheckForUpdatesAllResponse>

    @POST("device/removeUser")
    fun deviceRemoveUser(
        @Query("deviceKey") deviceKey: String,
        @Query("userUuid") userUuid: String
    ): Call<BaseResponse>

    @POST("deviceConfigurations/getConfigurations")
    fun deviceConfigurationsGetConfigurations(
        @Query("deviceKey") deviceKey: String
    ): Call<DeviceConfigurationsGetConfigurationsResponse>

    @POST("deviceLogs/add")
    fun deviceLogsAdd(@Query("deviceKey") deviceKey: String, @Query("log") log: String): Call<BaseResponse>

    @POST("app/checkUsers")
    fun appCheckUsers(
        @Query("deviceName") deviceName: String,
        @Query("deviceModel") deviceModel: String,
        @Query("deviceSystemVersion") deviceSystemVersion: String,
        @Query("deviceAppVersion") deviceAppVersion: String,
        @Query("userAgent") userAgent: String,
        @Query("notificationToken") notificationToken: String,
        @Query("userUuid") userUuid: String
    ): Call<BaseResponse>

    @POST("subscriptions/get")
    fun subscriptionsGet(): Call<SubscriptionResponse>

    @POST("subscriptions/getExpiryDate")
    fun subscriptionsGetExpiryDate(
        @Query("subscriptionId") subscriptionId: String,
        @Query("purchaseToken") purchaseToken: String
    ): Call<SubscriptionGetExpiryDateResponse>

    @POST("subscriptions/add")
    fun subscriptionsAdd(
        @Query("subscriptionId") subscriptionId: String,
        @Query("transactionId") transactionId: String,
        @Query("expiryDate") expiryDate: String
    ): Call<BaseResponse>

    @POST("google/delete")
    fun googleDelete(
        @Query("googleId") googleId: String,
        @Query("googleToken") googleToken: String
    ): Call<BaseResponse>

    companion object {
        private var api: Api? = null

        /**
         * One client for the whole app. Callbacks run on the main thread.
         */
        @JvmStatic
        fun get(context: Context): Api = api ?: Retrofit.Builder()
            .baseUrl(context.getString(R.string.base_url))
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("UserUuid", User.shared.user?.userUuid ?: "").build()
                )
            }.build())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(Api::class.java).also { api = it }
    }
}
