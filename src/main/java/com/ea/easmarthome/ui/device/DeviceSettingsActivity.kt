/*
 * Shows a device's settings menu and carries out the actions chosen from it. onCreate reads the
 * DeviceList passed under "device", gives it to the MqttClient, and fills the list one of two
 * ways: a single configuration-portal entry when checkIsTheSameEASmartDevice is true for the
 * device key, or the remote menu otherwise. A tapped item either starts its prebuilt Intent or, if
 * it carries a MenuItemAction, opens an alert whose confirm button leads to an API call or an MQTT
 * publish. One of the two menu builders has to run before the RecyclerView is set up, because they
 * are what assign the lateinit listAdapter.
 */
package com.ea.easmarthome.ui.device

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ea.easmarthome.R
import com.ea.easmarthome.adapters.ListAdapter
import com.ea.easmarthome.api.BaseCallback
import com.ea.easmarthome.databinding.ActivityDeviceSettingsBinding
import com.ea.easmarthome.enums.DeviceType
import com.ea.easmarthome.enums.EditValueScreenType
import com.ea.easmarthome.enums.MenuItemAction
import com.ea.easmarthome.enums.Mqtt
import com.ea.easmarthome.extensions.checkIsTheSameEASmartDevice
import com.ea.easmarthome.extensions.getWiFiName
import com.ea.easmarthome.managers.HotspotManager
import com.ea.easmarthome.managers.MqttClient
import com.ea.easmarthome.models.BaseResponse
import com.ea.easmarthome.models.DeviceConfigurationsGetConfigurationsResponse
import com.ea.easmarthome.models.DeviceList
import com.ea.easmarthome.objects.ListItem
import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.base.BaseActivity
import com.ea.easmarthome.ui.common.EditValueActivity
import com.ea.easmarthome.ui.common.WebViewActivity
import com.ea.easmarthome.ui.custom.alert.EAAlert
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DeviceSettingsActivity : BaseActivity() {

    /**
     * Lazy, so the client is built on first access, which happens in onCreate once the Activity
     * exists; the same instance is used later to publish the restart command.
     */
    private val client: MqttClient by lazy { MqttClient(this) }
    private lateinit var binding: ActivityDeviceSettingsBinding
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var listAdapter: ListAdapter

    /**
     * Kept so the click handler can tell the button-list entry apart from the others and close
     * this screen after launching it; it stays null when the local menu is built.
     */
    private var deviceButtonListIntent: Intent? = null
    var device: DeviceList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceSettingsBinding.inflate(layoutInflater)

        setContentView(binding.root)
        setScreenTitle(R.string.device_settings)

        // The cast is to a non-null type, so a missing or wrongly typed "device" extra makes
        // onCreate throw; every later device!! relies on this.
        device = intent.getSerializableExtra("device") as DeviceList
        client.device = device!!

        viewManager = LinearLayoutManager(applicationContext)
        // A null device key falls through to the remote menu via the run branch, the same as a key
        // that does not match.
        device?.deviceKey?.let {
            if (it.checkIsTheSameEASmartDevice(applicationContext)) {
                setupLocalSettingsMenu()
            } else {
                setupRemoteSettingsMenu()
            }
        } ?: run {
            setupRemoteSettingsMenu()
        }

        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            // listAdapter must already be assigned by setupLocalSettingsMenu or
            // setupRemoteSettingsMenu, otherwise this access throws.
            adapter = listAdapter
        }

        listAdapter.setOnItemClick { item, _ ->
            if (item.intent != null) {
                startActivity(item.intent)
                // Intent does not override equals, so this compares against the exact instance
                // stored in deviceButtonListIntent; only that entry closes this screen after its
                // activity starts.
                deviceButtonListIntent?.let { intent ->
                    if (item.intent == intent) {
                        finish()
                    }
                }
            } else {
                // Items without an Intent are dispatched by their action; an action not listed
                // here does nothing.
                when(item.menuItemAction) {
                    MenuItemAction.ConnectDeviceWiFi -> {
                        showConnectDeviceWiFiAlert()
                    }
                    MenuItemAction.RestartDevice -> {
                        showRestartDeviceAlert()
                    }
                    MenuItemAction.RemoveDevice -> {
                        showRemoveDeviceAlert()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * The local menu has only the portal entry: no remove option and no device key label.
     */
    private fun setupLocalSettingsMenu() {
        val deviceSettingsIntent = Intent(applicationContext, WebViewActivity::class.java)
        deviceSettingsIntent.putExtra("title", getString(R.string.device_configuration_settings))
        deviceSettingsIntent.putExtra("url", getString(R.string.config_portal_url))

        val menu: ArrayList<ListItem> = ArrayList()
        menu.add(ListItem(getString(R.string.device_configuration_settings), deviceSettingsIntent))

        listAdapter = ListAdapter(menu)
    }

    /**
     * Every Intent is built up front and carries the device; EditValueActivity is reused for
     * several entries, and its screenType extra picks which value it edits.
     */
    private fun setupRemoteSettingsMenu() {
        // intents
        val changeDeviceNameIntent = Intent(applicationContext, EditValueActivity::class.java).also {
            it.putExtra("screenType", EditValueScreenType.ChangeDeviceName)
            it.putExtra("device", device)
        }
        deviceButtonListIntent = Intent(applicationContext, DeviceButtonListActivity::class.java).also {
            it.putExtra("device", device)
        }
        val authorizationIntent = Intent(applicationContext, DeviceAuthorizationActivity::class.java).also {
            it.putExtra("device", device)
        }
        val changeWiFiPasswordIntent = Intent(applicationContext, EditValueActivity::class.java).also {
            it.putExtra("screenType", EditValueScreenType.ChangeWiFiPassword)
            it.putExtra("device", device)
        }
        val powerOnTimeIntent = Intent(applicationContext, EditValueActivity::class.java).also {
            it.putExtra("screenType", EditValueScreenType.ChangePowerOnTime)
            it.putExtra("device", device)
        }
        val relayPowerOnTimeIntent = Intent(applicationContext, EditValueActivity::class.java).also {
            it.putExtra("screenType", EditValueScreenType.RelayPowerOnTime)
            it.putExtra("device", device)
        }
        val relayPowerOffTimeIntent = Intent(applicationContext, EditValueActivity::class.java).also {
            it.putExtra("screenType", EditValueScreenType.RelayPowerOffTime)
            it.putExtra("device", device)
        }
        val deviceTypeIntent = Intent(applicationContext, EditValueActivity::class.java).also {
            it.putExtra("screenType", EditValueScreenType.DeviceType)
            it.putExtra("device", device)
        }
        val notificationSettingsIntent = Intent(applicationContext, EditValueActivity::class.java).also {
            it.putExtra("screenType", EditValueScreenType.DeviceNotificationSettings)
            it.putExtra("device", device)
        }
        val logsIntent = Intent(applicationContext, LogsActivity::class.java).also {
            it.putExtra("device", device)
        }
        val checkForUpdatesIntent = Intent(applicationContext, CheckForUpdatesActivity::class.java).also {
            it.putExtra("device", device)
        }

        // adapter
        val menu: ArrayList<ListItem> = ArrayList()

        // authorization 1 unlocks the full settings menu
        if (device!!.authorization == 1) {
            menu.add(ListItem(getString(R.string.change_device_name), changeDeviceNameIntent))
            menu.add(ListItem(getString(R.string.device_authorization), authorizationIntent))
            menu.add(ListItem(getString(R.string.change_device_wifi_password), changeWiFiPasswordIntent))

            // The device's type code is matched against each enum's deviceType value; types not
            // listed get no extra entries.
            when(device!!.deviceType) {
                DeviceType.SmartShutter.deviceType, DeviceType.SmartShutterPro.deviceType,
                DeviceType.SmartBuildingDoor.deviceType, DeviceType.SmartBuildingDoorMaster.deviceType,
                DeviceType.SmartGardenDoor.deviceType -> {
                    menu.add(ListItem(getString(R.string.power_on_time), powerOnTimeIntent))
                }
                DeviceType.SmartRemoteControl.deviceType, DeviceType.SmartRemoteControlMaster.deviceType -> {
                    // Inserted at index 1 rather than appended, so it lands right after the name
                    // entry: [name, authorization, wifi password] becomes [name, button names,
                    // authorization, wifi password].
                    menu.add(1, ListItem(getString(R.string.change_button_names), deviceButtonListIntent))
                }
                DeviceType.VendinQ.deviceType -> {
                    menu.add(ListItem(getString(R.string.relay_power_on_time), relayPowerOnTimeIntent))
                    menu.add(ListItem(getString(R.string.relay_power_off_time), relayPowerOffTimeIntent))
                    menu.add(ListItem(getString(R.string.device_type), deviceTypeIntent))
                }
            }

            menu.add(ListItem(getString(R.string.device_notification_settings), notificationSettingsIntent))
            menu.add(ListItem(getString(R.string.device_logs), logsIntent))
            menu.add(ListItem(getString(R.string.check_for_updates), checkForUpdatesIntent))
            menu.add(ListItem(getString(R.string.connect_to_device_wifi), menuItemAction = MenuItemAction.ConnectDeviceWiFi))
            menu.add(ListItem(getString(R.string.restart_device), menuItemAction = MenuItemAction.RestartDevice))

            // The device key label is shown only inside the authorization branch; otherwise it
            // keeps the layout's own visibility.
            binding.deviceKeyTextView.visibility = View.VISIBLE
            binding.deviceKeyTextView.text = getString(R.string.device_keyQQ, device!!.deviceKey)
        }

        // Added outside the authorization check and always last, so a device whose authorization
        // is not 1 gets a menu with this single entry.
        menu.add(ListItem(getString(R.string.remove_device), menuItemAction = MenuItemAction.RemoveDevice))

        listAdapter = ListAdapter(menu)
    }

    /**
     * Confirming fetches the device configuration first, because the hotspot password comes from
     * it.
     */
    private fun showConnectDeviceWiFiAlert() {
        getAlert().setMessage(R.string.connect_to_device_wifi_info)
        getAlert().setPositiveButtonText(R.string.connect)
        getAlert().setNegativeButtonText(R.string.cancel)
        getAlert().setPositiveButtonHidden(false)
        getAlert().setNegativeButtonHidden(false)
        getAlert().setOnPositiveButtonTapped { getConfigurations() }
        show(getAlert())
    }

    /**
     * The loading view is hidden in onSuccess; if the response reports success false, nothing
     * further is shown and no connection is tried.
     */
    private fun getConfigurations() {
        showLoadingView()
        device?.deviceKey?.let { key ->
            getApi().deviceConfigurationsGetConfigurations(key).enqueue(object: BaseCallback<DeviceConfigurationsGetConfigurationsResponse>(this) {
                override fun onSuccess(responseBody: DeviceConfigurationsGetConfigurationsResponse) {
                    hideLoadingView()
                    val baseResponse = responseBody.baseResponse
                    val configurations = responseBody.configurations
                    if (baseResponse.success) {
                        // When the configuration has no wifiPassword, a fixed default password is
                        // used instead.
                        tryToConnectWiFi(configurations.wifiPassword ?: "12345678")
                    }
                }
            })
        }
    }

    /**
     * The SSID comes from getWiFiName on the device; if that is null nothing happens. After a
     * successful connection the screen finishes only if checkIsTheSameEASmartDevice now returns
     * true for the key; otherwise it stays open.
     */
    internal fun tryToConnectWiFi(wifiPassword: String) {
        device?.getWiFiName()?.let { ssid ->
            HotspotManager.getInstance().connectToWifi(this, ssid, wifiPassword) { didConnect ->
                if (didConnect) {
                    device?.deviceKey?.let {
                        if (it.checkIsTheSameEASmartDevice(applicationContext)) {
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sequence on confirm: connect MQTT, publish the RestartDevice value for this device,
     * disconnect in the publish callback, then reuse the alert as a success message whose close
     * action finishes the screen.
     */
    private fun showRestartDeviceAlert() {
        getAlert().setMessage(R.string.do_you_want_to_restart_device)
        getAlert().setPositiveButtonHidden(false)
        getAlert().setNegativeButtonHidden(false)
        getAlert().setOnPositiveButtonTapped {
            client.connect {
                client.publishMessage(device!!, Mqtt.RestartDevice.value) {
                    client.disconnect()
                    // Both buttons are hidden before the alert is shown again, so the success
                    // message offers only its close action.
                    getAlert().setPositiveButtonHidden(true)
                    getAlert().setNegativeButtonHidden(true)
                    getAlert().messageType = EAAlert.MessageType.Success
                    getAlert().setMessage(R.string.your_device_will_be_restarted)
                    getAlert().setOnAlertCloseTapped {
                        finish()
                    }
                    show(getAlert())
                }
            }
        }
        show(getAlert())
    }

    /**
     * Confirming only starts removeDevice; the alert itself changes nothing.
     */
    private fun showRemoveDeviceAlert() {
        getAlert().setMessage(R.string.remove_device_from_account)
        getAlert().setPositiveButtonHidden(false)
        getAlert().setNegativeButtonHidden(false)
        getAlert().setOnPositiveButtonTapped {
            removeDevice()
        }
        show(getAlert())
    }

    /**
     * Removes the current user from the device using the stored user UUID; this runs only when a
     * user with a UUID is present. On success the screen finishes, otherwise the response code is
     * shown in an error alert with its buttons hidden.
     */
    private fun removeDevice() {
        showLoadingView()
        User.shared.user?.userUuid?.let { userUuid ->
            getApi().deviceRemoveUser(device!!.deviceKey, userUuid).enqueue(object : BaseCallback<BaseResponse>(this) {
                override fun onSuccess(responseBody: BaseResponse) {
                    hideLoadingView()
                    // responseCode is what gets passed to setMessage on failure, not a string
                    // resource.
                    val message = responseBody.responseCode
                    if (responseBody.success) {
                        finish()
                    } else {
                        getAlert().setPositiveButtonHidden(true)
                        getAlert().setNegativeButtonHidden(true)
                        getAlert().messageType = EAAlert.MessageType.Error
                        getAlert().setMessage(message)
                        show(getAlert())
                    }
                }
            })
        }
    }
}
