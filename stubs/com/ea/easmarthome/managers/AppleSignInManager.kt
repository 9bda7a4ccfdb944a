package com.ea.easmarthome.managers

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Stand-in for Sign in with Apple, which can't be had here: it starts the sign-in page in the
 * browser and nothing answers.
 */
class AppleSignInManager(private val activity: Activity) {

    fun initiateSignIn() {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://appleid.apple.com/auth/authorize"))
        )
    }
}
