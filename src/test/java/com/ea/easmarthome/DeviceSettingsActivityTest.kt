/*
 * Robolectric tests of DeviceSettingsActivity. They check which rows the menu offers for a
 * device's type and for the third DeviceList argument, and where each row leads. They also cover
 * the server, Wi-Fi and MQTT actions behind the confirm alerts. A shadow ConnectivityManager
 * records Wi-Fi requests, so a test can read the requested SSID and password and answer the
 * callback itself.
 */
package com.ea.easmarthome

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ea.easmarthome.enums.DeviceType
import com.ea.easmarthome.models.DeviceList
import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.common.WebViewActivity
import com.ea.easmarthome.ui.device.DeviceButtonListActivity
import com.ea.easmarthome.ui.device.DeviceSettingsActivity
import com.ea.easmarthome.ui.device.LogsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

/**
 * Keeps the network requests that the app makes, which Robolectric's shadow doesn't take.
 */
@Implements(ConnectivityManager::class)
class ShadowRequestingConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        // Records the request instead of connecting; nothing calls the callback until a test does.
        requests.add(request to callback)
    }

    companion object {
        /**
         * Static, so it outlives each test. The Wi-Fi test counts on it starting empty and clears
         * it at its end.
         */
        val requests = mutableListOf<Pair<NetworkRequest, ConnectivityManager.NetworkCallback>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsActivityTest {

    /**
     * A third argument of 1 gets the full menu; below, 2 cuts it down to Remove device.
     */
    private val shutter = DeviceList("SHUTTER1", DeviceType.SmartShutter.deviceType, 1, "Living room shutter")

    private fun settings(device: DeviceList) = Robolectric.buildActivity(
        DeviceSettingsActivity::class.java,
        Intent(app, DeviceSettingsActivity::class.java).putExtra("device", device)
    ).setup().get()

    private fun menu(vararg titleIds: Int) = titleIds.map { app.getString(it) }

    private fun confirm(activity: DeviceSettingsActivity, titleId: Int) {
        activity.tapRow(titleId)
        waitFor { alert() != null }
        // The action runs only after the confirm alert's positive button is tapped.
        tapAlert(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun theRemoteMenuFollowsAuthorizationAndDeviceType() {
        val remote = settings(DeviceList("REMOTE1", DeviceType.SmartRemoteControl.deviceType, 1, null))
        // Compared as a list, so the row order matters as well as the set of rows.
        assertEquals(
            menu(R.string.change_device_name, R.string.change_button_names, R.string.device_authorization,
                R.string.change_device_wifi_password, R.string.device_notification_settings,
                R.string.device_logs, R.string.check_for_updates, R.string.connect_to_device_wifi,
                R.string.restart_device, R.string.remove_device),
            remote.titles()
        )
        assertEquals("Device key: REMOTE1", remote.findViewById<TextView>(R.id.deviceKeyTextView).text)
        // Logs opens on top and settings stays open. Change button names opens its screen and
        // finishes settings.
        remote.tapRow(R.string.device_logs)
        assertEquals(LogsActivity::class.java.name, shadowOf(remote).nextStartedActivity.component!!.className)
        assertFalse(remote.isFinishing)
        remote.tapRow(R.string.change_button_names)
        assertEquals(DeviceButtonListActivity::class.java.name, shadowOf(remote).nextStartedActivity.component!!.className)
        assertTrue(remote.isFinishing)

        // Rows depend on the type: shutters add power-on time, and VendinQ adds the relay times
        // and device type.
        assertTrue(settings(shutter).titles().contains(app.getString(R.string.power_on_time)))
        assertTrue(settings(DeviceList("VEND1", DeviceType.VendinQ.deviceType, 1, null)).titles()
            .containsAll(menu(R.string.relay_power_on_time, R.string.relay_power_off_time, R.string.device_type)))

        val shared = settings(DeviceList("LAMP1", DeviceType.SmartShutter.deviceType, 2, "Lamp"))
        // With 2 as the third argument only Remove device is offered, and the key line is GONE.
        assertEquals(menu(R.string.remove_device), shared.titles())
        assertEquals(View.GONE, shared.findViewById<View>(R.id.deviceKeyTextView).visibility)
    }

    @Test
    fun onTheDevicesWiFiOnlyItsPortalIsOffered() {
        // On the device's own network, named EASmart- plus its key, the menu shrinks to the
        // configuration portal, which opens in WebViewActivity.
        joinWiFi("EASmart-SHUTTER1")
        val local = settings(shutter)
        assertEquals(menu(R.string.device_configuration_settings), local.titles())
        local.tapRow(R.string.device_configuration_settings)
        val portal = shadowOf(local).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, portal.component!!.className)
        assertEquals(app.getString(R.string.config_portal_url), portal.getStringExtra("url"))
    }

    @Test
    fun removesTheDeviceOrShowsTheServersCode() {
        User.shared.user = linus
        val lamp = DeviceList("LAMP1", DeviceType.SmartShutter.deviceType, 2, "Lamp")
        val activity = settings(lamp)
        // The first removal succeeds and closes the screen.
        confirm(activity, R.string.remove_device)
        waitFor { activity.isFinishing }

        // The key is gone now, so the server answers DeviceNotFound and the alert shows that code
        // as its message.
        confirm(settings(lamp), R.string.remove_device)
        waitFor { alertMessage() == "DeviceNotFound" }
    }

    @Test
    @Config(shadows = [ShadowRequestingConnectivityManager::class])
    fun joinsTheDevicesWiFiWithThePasswordFromItsConfigurations() {
        User.shared.user = ada
        val requests = ShadowRequestingConnectivityManager.requests
        val activity = settings(shutter)
        confirm(activity, R.string.connect_to_device_wifi)
        waitFor { requests.size == 1 }
        // WifiConfiguration keeps ASCII SSIDs and passwords in double quotes, hence the quoted
        // expected values.
        val wifi = (requests[0].first.networkSpecifier as WifiNetworkSpecifier).wifiConfiguration
        assertEquals("\"EASmart-SHUTTER1\"", wifi.SSID)
        assertEquals("\"shutter-wifi\"", wifi.preSharedKey)

        // The test plays the system's part: it joins the network and reports it available. Idling
        // the main looper then runs the work the callback posts, and the screen finishes.
        joinWiFi("EASmart-SHUTTER1")
        requests[0].second.onAvailable(ShadowNetwork.newInstance(7))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        // A device whose configuration has no Wi-Fi password gets the default one
        confirm(settings(DeviceList("DOOR1", DeviceType.SmartBuildingDoor.deviceType, 1, null)),
            R.string.connect_to_device_wifi)
        // The list still holds the first request, so the second one sits at index 1.
        waitFor { requests.size == 2 }
        assertEquals("\"12345678\"",
            (requests[1].first.networkSpecifier as WifiNetworkSpecifier).wifiConfiguration.preSharedKey)
        requests.clear()
    }

    @Test
    fun restartsTheDeviceOverMqtt() {
        User.shared.user = ada
        val activity = settings(shutter)
        confirm(activity, R.string.restart_device)
        waitFor { alertMessage() == app.getString(R.string.your_device_will_be_restarted) }
        // A neutral button exists only when EAAlert hides both others, so this is its close
        // button; closing it finishes the screen.
        tapAlert(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(activity.isFinishing)
    }
}
