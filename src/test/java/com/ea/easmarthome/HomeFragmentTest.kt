/*
 * Robolectric tests of the Home screen inside MainActivity. They cover the device list from the
 * local database and then the server, and the update and action buttons. They also cover adding a
 * device by key or from the clipboard, the ad banner and purchases, the device's own Wi-Fi and the
 * location prompt. The DAO and BillingClient.purchases are state shared across tests, which the
 * tests seed and clear.
 */
package com.ea.easmarthome

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.ea.easmarthome.database.EASmartDatabase
import com.ea.easmarthome.enums.Keys
import com.ea.easmarthome.enums.MqttColor
import com.ea.easmarthome.helpers.Helper
import com.ea.easmarthome.models.DeviceList
import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.common.WebViewActivity
import com.ea.easmarthome.ui.device.AddNewDeviceActivity
import com.ea.easmarthome.ui.device.CheckForUpdatesActivity
import com.ea.easmarthome.ui.device.DeviceDetailActivity
import com.ea.easmarthome.ui.device.DeviceSettingsActivity
import com.ea.easmarthome.ui.main.MainActivity
import com.ea.easmarthome.ui.subscription.SubscriptionActivity
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    /**
     * The local store the screen caches devices in; tests seed it or empty it directly.
     */
    private val dao = EASmartDatabase.getDatabase(app).deviceListDao()

    @After
    fun storeHoldsNoPurchase() = BillingClient.purchases.clear()

    /**
     * True only for VISIBLE. GONE and INVISIBLE both read false, and the parents' visibility isn't
     * checked.
     */
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun listsTheDevicesFromTheCacheThenTheServerWithTheirUpdates() {
        // A cached device that the server doesn't return.
        runBlocking { dao.insertOrUpdate(DeviceList("OLD1", 1, 1, "Gone from the server")) }
        val activity = start(ada).get()
        waitFor { activity.row("Living room shutter") != null }
        // By the time a server row shows, the stale cached row is gone.
        assertNull(activity.row("Gone from the server"))
        // The cache ends with exactly the server's three keys, so OLD1 was deleted, not just
        // hidden.
        waitFor { runBlocking { dao.getAllDevices() }.map { it.deviceKey }.sorted() == listOf("DOOR1", "GARDEN1", "SHUTTER1") }
        assertFalse(activity.visible(R.id.noDeviceTextView))

        val update = activity.row("Living room shutter")!!.findViewById<Button>(R.id.updateButton)
        waitFor { update.visibility == View.VISIBLE }
        // Building door has no update, so its button stays GONE.
        assertEquals(View.GONE, activity.row("Building door")!!.findViewById<View>(R.id.updateButton).visibility)
        update.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CheckForUpdatesActivity::class.java.name, next.component!!.className)
        assertEquals("SHUTTER1", (next.getSerializableExtra("device") as DeviceList).deviceKey)
    }

    @Test
    fun leavingBeforeTheDeviceListArrivesIsNoCrash() {
        runBlocking { dao.getAllDevices().forEach { dao.delete(it) } }
        // The user is written to preferences directly, and visible() is skipped, so the test can
        // leave before the list arrives.
        Helper.shared.setPreferences(app, Keys.User, Gson().toJson(ada))
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        // The empty cache is shown while the request runs
        waitFor { controller.get().visible(R.id.noDeviceTextView) }
        // Destroyed while the request is still out. The sleep lets the reply arrive, and idle()
        // runs what the reply posts, which must not crash.
        controller.pause().stop().destroy()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anUnknownUserSeesNoDeviceAndIsLoggedOutWhenTheAlertCloses() {
        val activity = start(User("u-nobody", "No", "Body", "no@example.com", null)).get()
        // An unknown user gets the server's not-found message and an empty list.
        waitFor { alertMessage() == app.getString(R.string.user_not_found) }
        assertTrue(activity.visible(R.id.noDeviceTextView))

        // The close button logs the user out, and MainActivity is started again.
        tapAlert(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(User.shared.isLoggedIn)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun addsADeviceByTheKeyFromAddNewDeviceThenFromTheClipboard() {
        val controller = start(grace)
        val activity = controller.get()
        shadowOf(activity).clickMenuItem(R.id.add)
        // The add screen is built from the intent that Home started.
        val add = Robolectric.buildActivity(AddNewDeviceActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()

        // A key the server doesn't know is dropped
        (add.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0).let {
            // Child 0 is the key field and child 1 the Add button, in AddNewDeviceActivity's
            // layout order.
            val layout = it as android.widget.LinearLayout
            (layout.getChildAt(0) as TextView).text = "NOPE"
            layout.getChildAt(1).performClick()
        }
        // Pausing and resuming makes Home run its add on resume, and the 100 ms idle lets posted
        // work run. The flag is cleared even when the key is unknown.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor { !MainActivity.isAddDevice }
        assertNull(activity.row("New shutter"))

        // Setting the companion fields by hand does what the add screen's button does.
        MainActivity.deviceKeyToBeAdded = "FREE1"
        MainActivity.isAddDevice = true
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor { activity.row("New shutter") != null }

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The clipboard text carries the EASmart- prefix. The device named Lamp is added, and the
        // clipboard is emptied afterwards.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "EASmart-LAMP1"))
        MainActivity.isAddDevice = true
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor { activity.row("Lamp") != null }
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun theBannerIsHiddenForAnActiveSubscription() {
        val activity = start(linus).get()
        // HasPro is written once the subscription check ends, and the banner stays hidden.
        waitFor { Helper.shared.getPreferences(app, Keys.HasPro, false) }
        assertFalse(activity.visible(R.id.bannerContainerLinearLayout))
    }

    @Test
    fun showsAdsWhoseRemoveLinkOpensSubscriptions() {
        val activity = start(grace).get()
        waitFor { activity.visible(R.id.bannerContainerLinearLayout) }
        activity.findViewById<View>(R.id.removeAdsLinearLayout).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aStorePurchaseGetsItsExpiryDateAndIsAddedToTheAccount() {
        BillingClient.purchases.add(Purchase("""{"orderId":"GPA.1","productId":"easmart_pro_monthly","purchaseToken":"t1"}""", ""))
        start(linus)
        // The expected expiry is today plus 30 days in LocalDate's yyyy-MM-dd form, checked both
        // in preferences and in the server's user record.
        val expiryDate = LocalDate.now().plusDays(30).toString()
        waitFor { Helper.shared.getPreferences(app, Keys.SubscriptionExpireDate) == expiryDate }
        waitFor { serverState().getJSONArray("users").toString().contains("\"subscriptionExpiryDate\":\"$expiryDate\"") }
    }

    @Test
    fun tappingADeviceOpensItsDetailsAndSettings() {
        val activity = start(ada).get()
        waitFor { activity.row("Building door") != null }
        activity.row("Building door")!!.performClick()
        // Built from Home's intent; the detail screen's only content child is the settings button.
        val detail = Robolectric.buildActivity(DeviceDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Building door", detail.title)
        detail.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertEquals(DeviceSettingsActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    @Test
    fun onADevicesWiFiOnlyThatDeviceIsReachedThroughItsPortal() {
        // The phone joins the shutter's own network, so Home shows the connection bar with that
        // SSID.
        joinWiFi("EASmart-SHUTTER1")
        val activity = start(ada).get()
        waitFor { activity.row("Building door") != null }
        assertTrue(activity.visible(R.id.wifiConnectionConstraintLayout))
        assertEquals("EASmart-SHUTTER1", activity.findViewById<TextView>(R.id.wifiConnectionTextView).text)

        activity.row("Building door")!!.performClick()
        // While on the shutter's network, another device can't be opened: an alert asks to connect
        // to it, and nothing starts.
        waitFor { alertMessage() == app.getString(R.string.please_connect_the_device_you_want_to_manage) }
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.row("Living room shutter")!!.findViewById<View>(R.id.actionImageView).performClick()
        // The test server records the shutter's action under portal, and the last entry must name
        // SHUTTER1.
        waitFor { serverState().getJSONArray("portal").let { it.length() > 0 && it.getJSONObject(it.length() - 1).getString("deviceKey") == "SHUTTER1" } }

        activity.findViewById<View>(R.id.wifiConnectionConstraintLayout).performClick()
        val portal = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, portal.component!!.className)
        assertEquals(app.getString(R.string.config_portal_url), portal.getStringExtra("url"))
    }

    @Test
    fun theActionButtonTurnsGreenOnTheDevicesEchoAndRedWithoutIt() {
        // On an ordinary network the tint reports whether the device answered.
        joinWiFi("Home")
        val activity = start(ada).get()
        waitFor { activity.row("Garden door") != null }
        fun action(name: String) = activity.row(name)!!.findViewById<ImageView>(R.id.actionImageView)
        // Null when no tint is set, so a missing tint never matches a color.
        fun ImageView.color() = imageTintList?.defaultColor

        for (name in listOf("Living room shutter", "Building door")) {
            action(name).performClick()
            // Progress is set at once on tap, before any answer arrives.
            assertEquals(MqttColor.Progress.color, action(name).color())
            waitFor { action(name).color() == MqttColor.Green.color }
        }

        action("Garden door").performClick()
        // Garden door never answers. After 10 s of looper time the tint must be Red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(MqttColor.Red.color, action("Garden door").color())
    }

    @Test
    fun asksForLocationAndOffersItsSettingsWhenItIsOff() {
        // Location is switched off, and through start's locationGranted argument the permission is
        // not granted.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val activity = start(ada, locationGranted = false).get()
        assertEquals(
            listOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        // Takes any activity started earlier, so the last assertion sees only the one started from
        // the alert.
        shadowOf(activity).nextStartedActivity
        waitFor { alertMessage() == app.getString(R.string.open_device_location_message) }
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
