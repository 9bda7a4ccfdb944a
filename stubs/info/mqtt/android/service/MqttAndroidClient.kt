/*
 * context and ack are never used, so MANUAL_ACK acts as AUTO_ACK here, whereas the Android client
 * then leaves each message to acknowledgeMessage.
 */
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClientPersistence
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * Stand-in for the Android MQTT service client, which no registry serves: it hands every call on
 * to Eclipse Paho's MqttAsyncClient and, as the service does, delivers every callback on the main
 * thread. Messages are acknowledged when the callback returns (AUTO_ACK).
 */
enum class Ack { AUTO_ACK, MANUAL_ACK }

class MqttAndroidClient(
    context: Context,
    serverURI: String,
    clientId: String,
    ack: Ack,
    persistence: MqttClientPersistence
) {
    private val client = MqttAsyncClient(serverURI, clientId, persistence)
    private val main = Handler(Looper.getMainLooper())

    val isConnected get() = client.isConnected

    fun setCallback(callback: MqttCallbackExtended) = client.setCallback(object : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            main.post { callback.connectComplete(reconnect, serverURI) }
        }

        override fun connectionLost(cause: Throwable?) {
            main.post { callback.connectionLost(cause) }
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            main.post { callback.messageArrived(topic, message) }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            main.post { callback.deliveryComplete(token) }
        }
    })

    private fun IMqttActionListener?.onMain() = object : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken) {
            main.post { this@onMain?.onSuccess(asyncActionToken) }
        }

        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
            main.post { this@onMain?.onFailure(asyncActionToken, exception) }
        }
    }

    fun connect(options: MqttConnectOptions, userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.connect(options, userContext, listener.onMain())

    fun disconnect(): IMqttToken = client.disconnect()

    fun publish(
        topic: String,
        payload: ByteArray,
        qos: Int,
        retained: Boolean,
        userContext: Any?,
        listener: IMqttActionListener?
    ): IMqttDeliveryToken = client.publish(topic, payload, qos, retained, userContext, listener.onMain())

    fun subscribe(topic: String, qos: Int, userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.subscribe(topic, qos, userContext, listener.onMain())

    fun unsubscribe(topic: String, userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.unsubscribe(topic, userContext, listener.onMain())
}
