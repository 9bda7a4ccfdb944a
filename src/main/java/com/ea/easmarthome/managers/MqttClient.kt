/*
 * Manages one MQTT connection for an Activity and forwards broker events to the public lambda
 * properties. connect builds a new client for the device in `device`. For the smart device types
 * it picks the secure host, its credentials and a TLS socket factory that trusts the bundled key
 * store. publishMessage, subscribe and unsubscribe get their topic from a DeviceList through
 * Constants.shared. On success each runs its own completion first and then the matching shared
 * property. `device` must be set before connect, and connect must have run before the other calls,
 * since they read `client` directly.
 */
package com.ea.easmarthome.managers

import android.app.Activity
import android.util.Log
import com.ea.easmarthome.R
import com.ea.easmarthome.api.NetworkManager
import com.ea.easmarthome.enums.DeviceType
import com.ea.easmarthome.enums.Mqtt
import com.ea.easmarthome.helpers.Constants
import com.ea.easmarthome.models.DeviceList
import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttClient (private val activity: Activity) {

    private val tag = "*** MQTTClient ***"
    private val clientIdPrefix by lazy { "Master-Android-" }

    /**
     * Read only by connect to choose the broker and credentials; it must be assigned first or
     * connect throws.
     */
    lateinit var device : DeviceList

    private lateinit var client : MqttAndroidClient
    /**
     * Shared listeners, each run after the per-call completion; messageDelivered fires on publish
     * success, not from deliveryComplete.
     */
    var connectComplete: (() -> Unit)? = null
    var messageArrived: ((topic: String, payload: String) -> Unit)? = null
    var subAckReceived: (() -> Unit)? = null
    var messageDelivered: (() -> Unit)? = null
    var unsubAckReceived: (() -> Unit)? = null

    fun connect(completion: (() -> Unit)? = null) {

        // With no network it returns at once, so neither completion nor connectComplete runs.
        if (!NetworkManager(activity).isConnected(true))
            return

        // These device types use the secure broker with the bundled trust store
        val isSmartDevice = (device.deviceType == DeviceType.SmartBuildingDoor.deviceType || device.deviceType == DeviceType.SmartRemoteControl.deviceType ||
                device.deviceType == DeviceType.SmartShutterPro.deviceType || device.deviceType == DeviceType.SmartBuildingDoorMaster.deviceType ||
                device.deviceType == DeviceType.SmartRemoteControlMaster.deviceType)

        // Each call replaces `client` with a fresh instance; in-flight messages are kept only in
        // memory, so they do not survive the process.
        client = MqttAndroidClient(activity, if (isSmartDevice) Mqtt.SHost.value else Mqtt.Host.value, clientIdPrefix + org.eclipse.paho.client.mqttv3.MqttClient.generateClientId(), Ack.AUTO_ACK, MemoryPersistence())

        // MQTT Authentication Manual
        val options = MqttConnectOptions()

        options.isHttpsHostnameVerificationEnabled = true
        options.isAutomaticReconnect = true
        // A clean session means the broker keeps no subscriptions between connections, so every
        // topic must be subscribed again after connecting.
        options.isCleanSession = true
        options.userName = if (isSmartDevice) Mqtt.SUsername.value else Mqtt.Username.value
        options.password = if (isSmartDevice) Mqtt.SPassword.value.toCharArray() else Mqtt.Password.value.toCharArray()

        if (isSmartDevice) {
            // The trust managers come only from this BKS store read from R.raw.cert, so the secure
            // broker's certificate chain must be trusted by that store.
            val keyStore = KeyStore.getInstance("BKS")
            val inputStream: InputStream = activity.resources.openRawResource(R.raw.cert)
            val password = "<keystore-password>".toCharArray()

            keyStore.load(inputStream, password)

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(keyStore)

            val sc = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is sent; the server is checked against
            // the store loaded above.
            sc.init(null, tmf.trustManagers, SecureRandom())
            options.socketFactory = sc.socketFactory
        }

        client.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                Log.d(tag, "Connected to: $serverURI")
                // connectComplete also fires after automatic reconnects, so this completion can
                // run many times, not once.
                completion?.invoke()
                connectComplete?.invoke()
            }
            override fun connectionLost(cause: Throwable?) {
                Log.d(tag, "The Connection was lost.")
            }
            override fun messageArrived(topic: String, message: MqttMessage?) {
                Log.d(tag, "Incoming message from $topic: $message")
                messageArrived?.invoke(topic, message.toString())
            }
            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                Log.d(tag, "Delivery complete $token")
            }
        })

        // A failed connect is only logged; completion is not called in that case.
        client.connect(options, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) { Log.d(tag, asyncActionToken.toString()) }
            override fun onFailure(asyncAction: IMqttToken?, exception: Throwable?) { Log.d(tag, exception.toString()) }
        })
    }

    fun disconnect() {

        if (!this::client.isInitialized)
            return

        // A disconnect is attempted only while connected, and any exception it throws is logged
        // instead of propagated.
        when(client.isConnected) {

            true -> try { client.disconnect() }
                    catch (exception: Exception) { Log.e(tag, exception.toString()) }

            else -> { }
        }
    }

    fun publishMessage(device: DeviceList, message: String, completion: (() -> Unit)? = null) {

        if (!NetworkManager(activity).isConnected(true) || !client.isConnected)
            return

        val topic = Constants.shared.getTopicFromDevice(device)

        // Sent at QoS 2 (exactly once) and not retained; failure is ignored, so completion runs
        // only on success.
        client.publish(topic, message.toByteArray(), 2, false, null, object: IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                completion?.invoke()
                messageDelivered?.invoke()
            }
            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {}
        })

        // The message is logged as soon as publish is queued, whatever its outcome.
        LogManager.shared.log(activity, device, message)
    }

    fun subscribe(device: DeviceList, completion: (() -> Unit)? = null) {

        if (!NetworkManager(activity).isConnected(true))
            return

        val topic = Constants.shared.getTopicFromDevice(device)
        // An empty topic from Constants means the device has none, so nothing is sent to the
        // broker.
        if (topic.isEmpty()) {
            Log.i(tag, "Cannot subscribe: topic is null")
            return
        }

        // A second NetworkManager check, using the default argument, must also pass.
        if (!NetworkManager(activity).isConnected())
            return

        // connect() is asynchronous, so the subscription is made once the new connection is up.
        if (!client.isConnected) {
            // Because connect's completion also runs on every automatic reconnect, this
            // subscription is repeated each time the connection comes back.
            connect { subscribe(device, completion) }
            return
        }

        // QoS 2 subscription; on failure only a log entry is written and no callback runs.
        client.subscribe(topic, 2, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                Log.d(tag, "Subscribed to $topic")
                completion?.invoke()
                subAckReceived?.invoke()
            }
            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                Log.d(tag, "Failed to subscribe to $topic")
            }
        })
    }

    fun unsubscribe(device: DeviceList, completion: (() -> Unit)? = null) {

        val topic = Constants.shared.getTopicFromDevice(device)

        // Unlike subscribe, there is no empty-topic check and no reconnect; it simply returns when
        // offline or disconnected.
        if (!NetworkManager(activity).isConnected() || !client.isConnected)
            return

        client.unsubscribe(topic, null, object: IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                Log.d(tag, "Unsubscribed from $topic")
                completion?.invoke()
                unsubAckReceived?.invoke()
            }
            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                Log.d(tag, "Failed unsubscribed from $topic")
            }
        })
    }
}
