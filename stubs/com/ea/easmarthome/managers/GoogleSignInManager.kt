package com.ea.easmarthome.managers

import android.os.Handler
import android.os.Looper

/**
 * Stand-in for Google sign-in (Google's account sheet, then Firebase Auth), which can't be had
 * here: it answers with the account that a test or the start picks, else with none.
 */
class GoogleSignInManager {

    class SignInCredential(val id: String)

    class FirebaseUser(val uid: String)

    /**
     * Answers later, on the main thread, as the real sign-in does.
     */
    fun beginSignIn(completion: (credential: SignInCredential?, user: FirebaseUser?) -> Unit) {
        val picked = account
        Handler(Looper.getMainLooper()).post {
            completion(picked?.let { SignInCredential(it.first) }, picked?.let { FirebaseUser(it.second) })
        }
    }

    companion object {
        /**
         * The e-mail and Firebase uid of the Google account that the user picks.
         */
        var account: Pair<String, String>? = null
    }
}
