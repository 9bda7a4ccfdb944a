/*
 * Tests MqttClient. It checks which broker the client picks for a device type, and the subscribe,
 * publish, unsubscribe and disconnect cycle with its server log entry. It also checks the early
 * return for a device without a key.
 */
package com.ea.easmarthome

import android.os.Looper
import com.ea.easmarthome.enums.DeviceType
import com.ea.easmarthome.enums.Mqtt
import com.ea.easmarthome.managers.MqttClient
import com.ea.easmarthome.models.DeviceList
import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.subscription.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MqttClientTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh host activity.
     */
    private val activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
    private val shutter = DeviceList("SHUTTER1", DeviceType.SmartShutter.deviceType, 1, null)

    private fun connected(device: DeviceList) = MqttClient(activity).also { client ->
        var connected = false
        // The device is set before connect because it decides the broker, as the first test shows.
        client.device = device
        client.connect { connected = true }
        waitFor { connected }
    }

    /**
     * The client logs the broker it connected to under this tag, so the last entry is the latest
     * connection.
     */
    private fun connectedTo() = ShadowLog.getLogsForTag("*** MQTTClient ***").last().msg

    @Test
    fun connectsToThePlainBrokerOrForASmartDeviceTypeToTheSecureOne() {
        // Disconnecting before the next connect makes the log's last line belong to the new
        // client.
        connected(shutter).disconnect()
        assertEquals("Connected to: ${Mqtt.Host.value}", connectedTo())
        connected(DeviceList("DOOR1", DeviceType.SmartBuildingDoor.deviceType, 1, null)).disconnect()
        assertEquals("Connected to: ${Mqtt.SHost.value}", connectedTo())
    }

    @Test
    fun subscribesPublishesWithALogEntryUnsubscribesAndDisconnects() {
        // A user is set before publishing; afterwards the server's log for SHUTTER1 holds the
        // single Online entry.
        User.shared.user = ada
        val client = connected(shutter)
        val messages = mutableListOf<String>()
        client.messageArrived = { _, message -> messages.add(message) }
        var subscribed = false
        client.subscribe(shutter) { subscribed = true }
        waitFor { subscribed }

        var published = 0
        client.publishMessage(shutter, Mqtt.Online.value) { published++ }
        // The device answers with Delivered on the subscribed topic, which messageArrived
        // collects.
        waitFor { published == 1 && Mqtt.Delivered.value in messages }
        waitFor { serverState().getJSONObject("logs").optJSONArray("SHUTTER1")?.toString() == "[\"Online\"]" }

        var unsubscribed = false
        client.unsubscribe(shutter) { unsubscribed = true }
        waitFor { unsubscribed }
        messages.clear()
        client.publishMessage(shutter, Mqtt.Online.value) { published++ }
        // After unsubscribing, the publish still completes, but the 300 ms wait brings no message.
        waitFor { published == 2 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(messages.isEmpty())

        client.disconnect()
        client.publishMessage(shutter, Mqtt.Online.value) { published++ }
        // Once disconnected, the publish callback doesn't run, so the count stays at 2.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, published)

        // Subscribing while disconnected connects first
        subscribed = false
        client.subscribe(shutter) { subscribed = true }
        waitFor { subscribed }
        client.disconnect()
    }

    @Test
    fun aDeviceWithoutAKeyIsNotSubscribed() {
        var subscribed = false
        // Without a topic it returns before it needs a connection
        MqttClient(activity).subscribe(DeviceList("", DeviceType.SmartShutter.deviceType, 1, null)) {
            subscribed = true
        }
        // Checked straight after the call: nothing connected, and the callback didn't run.
        assertFalse(subscribed)
    }
}
