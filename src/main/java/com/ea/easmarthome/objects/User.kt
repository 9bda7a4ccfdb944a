package com.ea.easmarthome.objects

import android.content.Context
import com.ea.easmarthome.enums.Keys
import com.ea.easmarthome.enums.LoginType
import com.ea.easmarthome.helpers.Helper
import com.google.gson.Gson

data class User(
    val userUuid: String?,
    val name: String?,
    val surname: String?,
    val email: String?,
    val loginType: LoginType?
) {
    /**
     * The signed-in user. It is kept in preferences under Keys.User; load reads it from there.
     */
    class Shared {
        var user: User? = null
        val isLoggedIn get() = user != null

        fun load(context: Context) {
            user = Helper.shared.getPreferences(context, Keys.User)?.let {
                Gson().fromJson(it, User::class.java)
            }
        }

        fun logout(context: Context) {
            Helper.shared.removePreferences(context, Keys.User)
            user = null
        }
    }

    companion object {
        val shared = Shared()
    }
}
