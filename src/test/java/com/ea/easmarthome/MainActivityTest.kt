/*
 * Tests MainActivity's switching between Home and Profile. Also tests that its network callback is
 * registered only while the activity is started and raises the no-connection alert.
 */
package com.ea.easmarthome

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import com.ea.easmarthome.ui.home.HomeFragment
import com.ea.easmarthome.ui.profile.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnHomeAndSwitchesToProfile() {
        val activity = start(ada).get()
        val screens = activity.supportFragmentManager
        // single also proves that only one screen is visible at a time.
        assertTrue(screens.fragments.single { it.isVisible } is HomeFragment)

        activity.findViewById<View>(R.id.profileButton).performClick()
        // The switch is committed asynchronously, so the looper must run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screens.fragments.single { it.isVisible } is ProfileFragment)
        assertEquals("Profile", activity.title)
        activity.findViewById<View>(R.id.homeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screens.fragments.single { it.isVisible } is HomeFragment)
    }

    @Test
    fun networkMonitorTellsWhenTheNetworkIsLostWhileStarted() {
        val controller = start(ada)
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivityManager.activeNetwork!!
        val callbacks = shadowOf(connectivityManager).networkCallbacks
        // onStart registered exactly one callback.
        assertEquals(1, callbacks.size)

        // With no active network, the change handler finds the phone offline and the no-connection
        // alert appears.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        callbacks.forEach { it.onLost(network) }
        waitFor { alertMessage() == app.getString(R.string.no_internet_connection) }

        // Stopping unregisters the callback, since MainActivity.onStop calls stopMonitoring.
        controller.pause().stop()
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
    }
}
