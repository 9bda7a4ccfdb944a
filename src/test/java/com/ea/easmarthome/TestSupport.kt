/*
 * Helpers shared by the Robolectric tests: sign-in data for the seed users, start to launch
 * MainActivity already signed in, readers and tappers for the visible list and the latest alert, a
 * reader for the API server's state and a Wi-Fi setter. Posted work runs only when the main looper
 * is idled, so each helper that clicks idles it afterwards, and waitFor keeps idling while answers
 * come in on other threads.
 */
package com.ea.easmarthome

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ea.easmarthome.enums.Keys
import com.ea.easmarthome.enums.LoginType
import com.ea.easmarthome.helpers.Helper
import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.main.MainActivity
import com.google.gson.Gson
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import java.net.URL

// Users of the API stand-in's seed data (stubs/seed.json)
val ada = User("u-ada", "Ada", "Lovelace", "ada@example.com", LoginType.Email)
val alan = User("u-alan", "Alan", "Turing", "alan@gmail.com", LoginType.Google)
val grace = User("u-grace", "Grace", "Hopper", "grace@icloud.com", LoginType.Apple)
val linus = User("u-linus", "Linus", "Pauling", "linus@example.com", LoginType.Email)

/**
 * A getter, so each use fetches the Application of the running test, which Robolectric creates
 * anew for every test.
 */
val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs the main looper until condition holds, while the stand-ins answer, for at most 10 s.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // The condition is tested before the deadline, so one that already holds returns at once; the
    // sleep gives other threads time to post their answers to the main looper.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Stores the signed-in user, as the app keeps it, and starts the app.
 */
fun start(user: User, locationGranted: Boolean = true): ActivityController<MainActivity> {
    // The permissions and the stored user must be in place before setup(), which takes
    // MainActivity through create, start and resume.
    if (locationGranted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    Helper.shared.setPreferences(app, Keys.User, Gson().toJson(user))
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * The rows of the list on the screen (or on the screen's visible fragment), once it is laid out.
 */
fun Activity.rows(): List<View> {
    // The first visible fragment that has a view wins; an activity without fragments is searched
    // from its decor view.
    val screen = (this as? FragmentActivity)?.supportFragmentManager?.fragments
        ?.firstOrNull { it.isVisible && it.view != null }?.view ?: window.decorView
    val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
    // A 480×2000 px measure and layout pass makes RecyclerView create row views for its current
    // data; rows that fall below 2000 px are not returned.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 480, 2000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * A row's title is its own text when it is a TextView, and otherwise the text of its nameTextView.
 */
private fun View.title() = (this as? TextView ?: findViewById(R.id.nameTextView)).text.toString()

fun Activity.titles() = rows().map { it.title() }

/**
 * The row of the screen's list that shows text; null when there is none.
 */
fun Activity.row(text: String) = rows().firstOrNull { it.title() == text }

fun Activity.tapRow(titleId: Int) {
    // !! fails the test when no row shows that text.
    row(getString(titleId))!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Only the most recent dialog counts, and only while it is showing, so a dismissed dialog reads as
 * null.
 */
fun alert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

fun alertMessage() = alert()?.let { shadowOf(it).message.toString() }

/**
 * Taps the alert's button: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL (close).
 */
fun tapAlert(button: Int) {
    // Fails when no dialog is showing; idling afterwards runs whatever the button's handler posts.
    alert()!!.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The API stand-in's data.
 */
fun serverState() = JSONObject(URL("http://localhost:18080/state").readText())

/**
 * Puts the phone on the Wi-Fi with this name, which has internet access.
 */
fun joinWiFi(ssid: String) {
    // The SSID goes on WifiManager's connection info, and the Wi-Fi transport with internet access
    // goes on the active network's capabilities, so both APIs report the same network.
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID(ssid)
    shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}
