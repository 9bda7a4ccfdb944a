/*
 * isSuccessful is always true and exception always null, unlike a Play services Task.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * Stand-in for Google Play services' Task, for the stand-in of Remote Config: a task that has
 * succeeded, whose listeners are told later, on the main thread.
 */
class Task<T> {
    val isSuccessful = true
    val exception: Exception? = null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
