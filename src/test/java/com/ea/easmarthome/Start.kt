/*
 * Runs the app once as one seed user and asserts nothing; the result is what it prints to the
 * console.
 */
package com.ea.easmarthome

import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.home.HomeFragment
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.FileReader

/**
 * The app's start under Robolectric, its host, with the stand-ins running:
 * stubs/stand-ins.sh mvn -q test -Dtest=Start -Duser=u-ada
 * It stores the user with that UUID in stubs/seed.json as the signed-in user, starts MainActivity
 * and prints what Home lists once the API has answered.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // Without -Duser it starts as u-ada.
        val uuid = System.getProperty("user", "u-ada")
        // The path is relative to the working directory; first throws NoSuchElementException when
        // no seed user has that uuid.
        val users = JsonParser.parseReader(FileReader("stubs/seed.json")).asJsonObject["users"].asJsonArray
        val user = Gson().fromJson(users.first { it.asJsonObject["userUuid"].asString == uuid }, User::class.java)
        val activity = start(user).get()
        // Home counts as loaded once HomeFragment.isFirstOpening turns false; waitFor gives up
        // with an IllegalStateException after 10 s.
        waitFor { !HomeFragment.isFirstOpening }
        println("${activity.title} of ${user.name} ${user.surname}: ${activity.titles()}")
    }
}
