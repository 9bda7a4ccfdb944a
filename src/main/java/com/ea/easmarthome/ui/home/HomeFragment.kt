/*
 * Shows the signed-in user's devices in a list, filled first from the local database and then from
 * the server, and lets each row open its details, check for updates or send an online command. The
 * command goes either straight over the phone's current Wi-Fi or through MQTT. After a successful
 * device sync a chain of server calls follows: update status for all devices, then a user check,
 * then, when remote config enables ads, the subscription status that hides or shows the ad banner.
 * onResume drives each refresh: it loads devices when logged in, asks for location permission
 * (Android requires it before a Wi-Fi SSID can be read) and may add a device whose key came from
 * MainActivity or the clipboard. Shared state is the two lists handed to HomeAdapter, the
 * companion flag isFirstOpening and the HasPro and SubscriptionExpireDate preferences.
 */
package com.ea.easmarthome.ui.home

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ea.easmarthome.R
import com.ea.easmarthome.adapters.HomeAdapter
import com.ea.easmarthome.api.BaseCallback
import com.ea.easmarthome.api.NetworkManager
import com.ea.easmarthome.database.EASmartDatabase
import com.ea.easmarthome.databinding.FragmentHomeBinding
import com.ea.easmarthome.enums.Keys
import com.ea.easmarthome.enums.Mqtt
import com.ea.easmarthome.enums.MqttColor
import com.ea.easmarthome.enums.RemoteConfigKey
import com.ea.easmarthome.extensions.deviceKeyFromSSID
import com.ea.easmarthome.extensions.isEASmartDevice
import com.ea.easmarthome.extensions.setMqttColor
import com.ea.easmarthome.helpers.Constants
import com.ea.easmarthome.helpers.Helper
import com.ea.easmarthome.managers.BillingManager
import com.ea.easmarthome.managers.JavaScriptManager
import com.ea.easmarthome.managers.MqttClient
import com.ea.easmarthome.managers.RemoteConfigManager
import com.ea.easmarthome.managers.WiFiManager
import com.ea.easmarthome.models.BaseResponse
import com.ea.easmarthome.models.CheckForUpdatesAllResponse
import com.ea.easmarthome.models.DeviceDetail
import com.ea.easmarthome.models.DeviceGetAllResponse
import com.ea.easmarthome.models.DeviceList
import com.ea.easmarthome.models.SubscriptionGetExpiryDateResponse
import com.ea.easmarthome.models.SubscriptionResponse
import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.base.BaseFragment
import com.ea.easmarthome.ui.common.WebViewActivity
import com.ea.easmarthome.ui.custom.alert.EAAlert.MessageType
import com.ea.easmarthome.ui.device.AddNewDeviceActivity
import com.ea.easmarthome.ui.device.CheckForUpdatesActivity
import com.ea.easmarthome.ui.device.DeviceDetailActivity
import com.ea.easmarthome.ui.main.MainActivity
import com.ea.easmarthome.ui.subscription.SubscriptionActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Several server callbacks check view and isAdded before touching binding, because binding throws
 * once onDestroyView has cleared _binding.
 */
class HomeFragment : BaseFragment() {

    /**
     * Non-null only between getFragmentView and onDestroyView.
     */
    private var _binding: FragmentHomeBinding? = null

    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * The same list instance is handed to HomeAdapter, so it is changed in place (clear, then
     * addAll, then notifyDataSetChanged) and never reassigned.
     */
    internal val deviceList = mutableListOf<DeviceList>()
    /**
     * Filled from checkForUpdatesAll; the adapter reads it next to deviceList.
     */
    internal val deviceDetails = mutableListOf<DeviceDetail>()
    lateinit var homeAdapter: HomeAdapter
    /**
     * Assigned in onResume only when logged in; getAllDevices reads it, so calling that before the
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var user: User
    /**
     * Registered as a field initializer, as the Activity Result API requires registration before
     * the fragment starts. The callback only logs the current SSID once some location access is
     * granted; getOrDefault on a Map needs API 24, so below that nothing runs.
     */
    private val locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            when {
                // Fine location is tested first, so when both are granted only this branch runs;
                // the two branches do the same thing.
                permissions.getOrDefault(
                    Manifest.permission.ACCESS_FINE_LOCATION, false
                ) -> {
                    WiFiManager.shared.wiFiSSID(requireContext())?.let {
                        Log.i("-*-*-*-*-*-", it)
                    }
                }
                permissions.getOrDefault(
                    Manifest.permission.ACCESS_COARSE_LOCATION, false
                ) -> {
                    WiFiManager.shared.wiFiSSID(requireContext())?.let {
                        Log.i("-*-*-*-*-*-", it)
                    }
                }
                else -> {
                    Log.i("-*-*-*-*-*-", "No location access granted")
                }
            }
        }
    }

    /**
     * Throws NullPointerException if read before getFragmentView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun getFragmentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)

        setupMenu()

        // True unless an SSID is readable and isEASmartDevice says yes. Because the flag lives in
        // the companion, a value set by an earlier instance of this fragment carries over until
        // this line resets it.
        isFirstOpening =
            WiFiManager.shared.wiFiSSID(requireContext())?.isEASmartDevice() != true

        viewManager = LinearLayoutManager(context)
        homeAdapter = HomeAdapter(requireActivity(), deviceList, deviceDetails)
        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = homeAdapter
        }

        // One Intent is reused for every row tap; putExtra replaces the "device" extra, so each
        // start carries the device just tapped.
        val intent = Intent(context, DeviceDetailActivity::class.java)
        homeAdapter.setOnItemClick { device, _ ->
            intent.putExtra("device", device)

            // Nothing happens on a tap when this check fails.
            if (NetworkManager(requireActivity()).isConnected(true)) {
                // When the SSID yields a device key, the phone is on one device's network, so only
                // that device may open and any other shows an error alert. When no key is derived,
                // the details open for any device.
                WiFiManager.shared.wiFiSSID(requireContext())?.deviceKeyFromSSID()?.let {
                    if (device.deviceKey == it)
                        startActivity(intent)
                    else {
                        alert.positiveButtonHidden = true
                        alert.negativeButtonHidden = true
                        alert.messageType = MessageType.Error
                        alert.setMessage(R.string.please_connect_the_device_you_want_to_manage)
                        show(alert, requireActivity().supportFragmentManager)
                    }
                } ?: startActivity(intent)
            }
        }
        homeAdapter.setOnUpdateButtonClick { device, _ ->
            val intentToCheck =
                Intent(activity?.applicationContext, CheckForUpdatesActivity::class.java)
            intentToCheck.putExtra(
                "device",
                device
            )
            startActivity(intentToCheck)
        }
        // A local path and an MQTT path share the sent flag with the 10-second timeout below,
        // which decides whether the icon turns red.
        homeAdapter.setOnActionButtonClick { device, _, actionImageView ->
            var sent = false
            // Each tap has its own MQTT client, so taps on several devices keep their own message
            // handler and timeout.
            val client = MqttClient(requireActivity())

            if (NetworkManager(requireActivity()).isConnected(true)) {
                // On the matching device's network the command goes out through JavaScriptManager
                // and sent is set at once, with no confirmation awaited. On a mismatch sent stays
                // false, so if the timeout below is scheduled it also turns the icon red.
                WiFiManager.shared.wiFiSSID(requireContext())?.deviceKeyFromSSID()?.let {
                    if (device.deviceKey == it) {
                        actionImageView.setMqttColor(MqttColor.Progress)
                        Handler(Looper.getMainLooper()).postDelayed({
                            actionImageView.setMqttColor(MqttColor.None)
                        }, 333)
                        JavaScriptManager.shared.sendJSCode(requireContext(), it, Mqtt.Online.value)
                        sent = true
                    } else {
                        alert.positiveButtonHidden = true
                        alert.negativeButtonHidden = true
                        alert.messageType = MessageType.Error
                        alert.setMessage(R.string.please_connect_the_device_you_want_to_manage)
                        show(alert, requireActivity().supportFragmentManager)
                    }
                } ?: run {
                    actionImageView.setMqttColor(MqttColor.Progress)
                    client.device = device
                    client.connect {
                        client.subscribe(device) {
                            client.publishMessage(device, Mqtt.Online.value) {
                                // Only a reply equal to Mqtt.Delivered.value counts; any other
                                // message is ignored and the client stays connected until the
                                // timeout disconnects it.
                                client.messageArrived = { _, message ->
                                    if (message == Mqtt.Delivered.value) {
                                        sent = true
                                        // Posted to the main looper so the view is changed on the
                                        // UI thread, whatever thread delivers the MQTT message.
                                        Handler(Looper.getMainLooper()).post {
                                            actionImageView.setMqttColor(MqttColor.Green)
                                            Handler(Looper.getMainLooper()).postDelayed({
                                                actionImageView.setMqttColor(MqttColor.None)
                                            }, 333)
                                        }
                                        // Disconnects right after confirmation; the timeout later
                                        // calls disconnect again.
                                        client.disconnect()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The timeout is scheduled only when internet is reachable. Example: tap at 0 s,
            // Delivered at 2 s, so green at 2 s and cleared at 2.333 s; at 10 s sent is true, so
            // only disconnect runs. With no reply, the icon turns red at 10 s and clears at 10.333
            // s.
            if (NetworkManager(requireActivity()).isConnectedToInternet()) {
                // Without a delivery confirmation within 10 seconds, flag the action as failed
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!sent) {
                        actionImageView.setMqttColor(MqttColor.Red)
                        Handler(Looper.getMainLooper()).postDelayed({
                            actionImageView.setMqttColor(MqttColor.None)
                        }, 333)
                    }
                    client.disconnect()
                }, 10000)
            }
        }
        // Opens the configuration portal URL from resources in the in-app web view.
        binding.wifiConnectionConstraintLayout.setOnClickListener {
            val intentToWebView = Intent(requireContext(), WebViewActivity::class.java)
            intentToWebView.putExtra(
                "title",
                getString(R.string.device_configuration_settings)
            )
            intentToWebView.putExtra("url", getString(R.string.config_portal_url))
            startActivity(intentToWebView)
        }
        binding.removeAdsLinearLayout.setOnClickListener {
            startActivity(Intent(requireContext(), SubscriptionActivity::class.java))
        }
        // Ads load only when the remote config fetch succeeds and ShowAds is true, and only while
        // the screen's view is still there when the answer arrives.
        RemoteConfigManager.instance.fetchRemoteConfig { success, _ ->
            if (view == null || !isAdded) return@fetchRemoteConfig
            if (success && RemoteConfigManager.instance.getBoolean(RemoteConfigKey.ShowAds.value))
                setupAds()
        }
        return binding.root
    }

    /**
     * After super, view is null, which is what the view == null checks in async callbacks rely on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Runs on every return to the screen, so the device list, permission prompt and pending device
     * add are re-evaluated each time. The !! throws if logged in without a user object.
     */
    override fun onResume() {
        super.onResume()

        val isLoggedIn = User.shared.isLoggedIn
        setHasOptionsMenu(isLoggedIn)
        if (isLoggedIn) {
            user = User.shared.user!!
            requestLocationPermission()
            getAllDevices()
        }
        checkToAddANewDevice()
    }

    /**
     * The Wi-Fi banner is refreshed every time. A pending add is retried on each resume while
     * MainActivity.isAddDevice stays true; only a successful response in addDevice clears it.
     */
    private fun checkToAddANewDevice() {
        checkWiFiConnectionView()
        if (MainActivity.isAddDevice)
            Handler(Looper.getMainLooper()).postDelayed({
                addNewDevice()
            }, 100)
    }

    /**
     * The banner shows only when the SSID yields a device key, with the full SSID as its text.
     * When Wi-Fi has no internet and location is off, the location alert opens instead. The
     * coroutine runs in the view's lifecycle scope and rechecks view and isAdded before touching
     * binding.
     */
    private fun checkWiFiConnectionView() {
        homeAdapter.notifyDataSetChanged()
        viewLifecycleOwner.lifecycleScope.launch {
            if (WiFiManager.shared.isWifiConnectedToInternet(requireContext()) ||
                WiFiManager.shared.isLocationEnabled(requireContext())
            ) {
                if (view != null && isAdded) {
                    binding.wifiConnectionConstraintLayout.visibility =
                        if (WiFiManager.shared.wiFiSSID(requireContext())
                                ?.deviceKeyFromSSID() == null
                        )
                            View.GONE
                        else
                            View.VISIBLE
                    binding.wifiConnectionTextView.text =
                        WiFiManager.shared.wiFiSSID(requireContext())
                }
            } else
                openLocationAlert()
        }
    }

    /**
     * Requests both permissions together, but only when at least one of them is missing.
     */
    private fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )
            return
        locationPermissionRequest.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    /**
     * Any success response clears isAddDevice, even if body.success is false; the list reloads
     * only on success. The clipboard is overwritten, so a key copied there is not read again by
     * addNewDevice.
     */
    private fun addDevice(deviceKey: String) {
        api.deviceAdd(deviceKey).enqueue(object : BaseCallback<BaseResponse>(requireActivity()) {
            override fun onSuccess(body: BaseResponse) {
                MainActivity.isAddDevice = false
                if (body.success)
                    getAllDevices()
                clipboardManager.setPrimaryClip(ClipData.newPlainText("text", ""))
            }
        })
    }

    /**
     * Cache first: local DAO rows show at once, then the server list replaces them. Example: local
     * A, B and server B, C leave the list showing B, C; the database upserts B and C and deletes
     * A. contains uses DeviceList equality.
     */
    internal fun getAllDevices() {
        viewLifecycleOwner.lifecycleScope.launch {
            val deviceListDao = EASmartDatabase.getDatabase(requireContext()).deviceListDao()
            val deviceListFromLocal = deviceListDao.getAllDevices()
            deviceList.clear()
            deviceList.addAll(deviceListFromLocal)
            homeAdapter.notifyDataSetChanged()

            // The loading view appears only on a first opening with an empty cache; it is hidden
            // when the server answers.
            if (isFirstOpening && deviceListFromLocal.isEmpty()) showLoadingView()

            binding.noDeviceTextView.visibility =
                if (deviceListFromLocal.isEmpty()) View.VISIBLE else View.GONE
            binding.recyclerView.visibility =
                if (deviceListFromLocal.isEmpty()) View.GONE else View.VISIBLE
            // Without a user UUID only cached devices are shown.
            if (user.userUuid != null) {
                api.deviceGetAll()
                    .enqueue(object : BaseCallback<DeviceGetAllResponse>(requireActivity()) {
                        override fun onSuccess(body: DeviceGetAllResponse) {
                            // The response can arrive after the user has left the screen.
                            if (view == null || !isAdded) return
                            hideLoadingView()
                            val result = body.baseResponse
                            val deviceListFromResponse = body.deviceList

                            // The list and its visibility follow the response only on success;
                            // otherwise the cached devices stay shown.
                            if (result.success) {
                                binding.noDeviceTextView.visibility =
                                    if (deviceListFromResponse.isEmpty()) View.VISIBLE else View.GONE
                                binding.recyclerView.visibility =
                                    if (deviceListFromResponse.isEmpty()) View.GONE else View.VISIBLE
                                deviceList.clear()
                                deviceList.addAll(deviceListFromResponse)
                                homeAdapter.notifyDataSetChanged()
                                // Runs in the fragment's lifecycle scope, not the view's, so the
                                // database writes continue after the view is destroyed.
                                lifecycleScope.launch {
                                    deviceListFromResponse.forEach {
                                        deviceListDao.insertOrUpdate(it)
                                    }
                                    deviceListFromLocal.forEach {
                                        if (!deviceListFromResponse.contains(it))
                                            deviceListDao.delete(it)
                                    }
                                }
                                // Cleared after the first successful sync, and kept for the
                                // process because it is in the companion.
                                isFirstOpening = false
                                checkForUpdatesAll()
                            }
                        }
                    })
            }
        }
    }

    /**
     * Replaces update details only on success, but calls checkUsers either way as long as the view
     * still exists.
     */
    internal fun checkForUpdatesAll() {
        api.deviceCheckForUpdatesAll()
            .enqueue(object : BaseCallback<CheckForUpdatesAllResponse>(requireActivity()) {
                override fun onSuccess(body: CheckForUpdatesAllResponse) {
                    if (view == null || !isAdded) return
                    val result = body.baseResponse
                    val deviceDetailList = body.deviceDetails
                    if (result.success) {
                        deviceDetails.clear()
                        deviceDetails.addAll(deviceDetailList)
                        homeAdapter.notifyDataSetChanged()
                    }
                    checkUsers()
                }
            })
    }

    /**
     * A key from MainActivity wins and is cleared before use so it is sent only once. Otherwise
     * the first clipboard item's text is parsed, and nothing happens when no key comes out of it.
     */
    private fun addNewDevice() {
        MainActivity.deviceKeyToBeAdded?.let {
            MainActivity.deviceKeyToBeAdded = null
            addDevice(it)
            return
        }

        val clip = clipboardManager.primaryClip
        if (clip != null && clip.getItemAt(0) != null && clip.getItemAt(0).text != null) {
            val text = clip.getItemAt(0).text.toString()
            text.deviceKeyFromSSID()?.let {
                addDevice(it)
            }
        }
    }

    /**
     * Reports this phone's details and notification token for the current user; the !! throws when
     * no user is stored. A failure shows an alert whose close logs out. The remote config check
     * runs after that whatever the result.
     */
    internal fun checkUsers() {
        val userUuid = User.shared.user?.userUuid
        val deviceName = Helper.shared.deviceName
        val deviceModel = Helper.shared.deviceModel
        val deviceSystemVersion = Helper.shared.deviceVersion
        val deviceAppVersion = Helper.shared.appVersion
        val userAgent = Helper.shared.userAgent
        val notificationToken = Helper.shared.notificationToken

        api.appCheckUsers(
            deviceName,
            deviceModel,
            deviceSystemVersion,
            deviceAppVersion,
            userAgent,
            notificationToken,
            userUuid!!
        ).enqueue(object : BaseCallback<BaseResponse>(requireActivity()) {
            override fun onSuccess(body: BaseResponse) {
                val responseCode = body.responseCode
                if (!body.success) {
                    alert.positiveButtonHidden = true
                    alert.negativeButtonHidden = true
                    alert.messageType = MessageType.Error
                    alert.setMessage(
                        Constants.shared.getErrorMessage(requireContext(), responseCode)
                    )
                    alert.setOnAlertCloseTapped {
                        logout()
                    }
                    show(alert, this@HomeFragment.requireActivity().supportFragmentManager)
                }

                RemoteConfigManager.instance.fetchRemoteConfig { success, _ ->
                    if (success &&
                        RemoteConfigManager.instance.getBoolean(RemoteConfigKey.ShowAds.value)
                    )
                        checkSubscriptions()
                }
            }
        })
    }

    /**
     * Saves the active flag as HasPro and shows the banner container only when no subscription is
     * active.
     */
    internal fun checkSubscriptions() {
        api.subscriptionsGet()
            .enqueue(object : BaseCallback<SubscriptionResponse>(requireActivity()) {
                override fun onSuccess(body: SubscriptionResponse) {
                    val result = body.baseResponse
                    val subscription = body.subscription

                    if (result.success) {
                        val isActive = subscription.isActive
                        Helper.shared.setPreferences(requireContext(), Keys.HasPro, isActive)
                        binding.bannerContainerLinearLayout.visibility =
                            if (isActive) View.GONE else View.VISIBLE
                    }
                }
            })
    }

    /**
     * The alert object is shared, so each caller sets button visibility, type and text before
     * showing it; here both buttons show and the positive one opens location settings.
     */
    private fun openLocationAlert() {
        alert.positiveButtonHidden = false
        alert.negativeButtonHidden = false
        alert.messageType = MessageType.None
        alert.setMessage(R.string.open_device_location_message)
        alert.positiveButtonText = R.string.open_location_settings
        alert.negativeButtonText = R.string.cancel
        alert.setOnPositiveButtonTapped {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        show(alert, requireActivity().supportFragmentManager)
    }

    /**
     * Tied to viewLifecycleOwner at RESUMED, so the menu is present only while the view is resumed
     * and is removed when the view is destroyed.
     */
    private fun setupMenu() {
        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.home_menu, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.add ->
                        startActivity(
                            Intent(
                                context,
                                AddNewDeviceActivity::class.java
                            )
                        )
                }
                return false
            }

            override fun onPrepareMenu(menu: Menu) {}
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Runs only when remote config enables ads. Once the banner loads, its container shows unless
     * HasPro is stored.
     */
    private fun setupAds() {
        binding.adView.loadAd(AdRequest.Builder().build())
        binding.adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (view == null || !isAdded) return
                binding.bannerContainerLinearLayout.visibility =
                    if (Helper.shared.getPreferences(requireContext(), Keys.HasPro, false))
                        View.GONE
                    else
                        View.VISIBLE
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {}
            override fun onAdOpened() {}
            override fun onAdClicked() {}
            override fun onAdClosed() {}
            override fun onAdImpression() {}
        }

        // HasPro is true only for an active subscription with a purchase object; the banner is
        // updated on the UI thread, and a true result goes on to the expiry date lookup.
        BillingManager.shared.setSubscriptionStatusUpdated { hasActiveSubscription, purchase ->
            val result = hasActiveSubscription && (purchase != null)
            Helper.shared.setPreferences(requireContext(), Keys.HasPro, result)
            requireActivity().runOnUiThread {
                binding.bannerContainerLinearLayout.visibility =
                    if (result) View.GONE else View.VISIBLE
            }
            if (result) {
                val subscriptionId =
                    JSONObject(purchase!!.originalJson).getString("productId")

                getExpiryDate(
                    subscriptionId,
                    purchase.orderId ?: "",
                    purchase.purchaseToken
                )
            }
        }

        // checkSubscriptionStatus runs once BillingManager reports the connection complete.
        BillingManager.shared.startConnection(requireActivity())
        BillingManager.shared.setConnectComplete {
            BillingManager.shared.checkSubscriptionStatus()
        }
    }

    /**
     * The server resolves the expiry date from product ID and purchase token; transactionId passes
     * through to addSubscription only on success.
     */
    private fun getExpiryDate(
        subscriptionId: String,
        transactionId: String,
        purchaseToken: String
    ) {
        api.subscriptionsGetExpiryDate(subscriptionId, purchaseToken)
            .enqueue(object : BaseCallback<SubscriptionGetExpiryDateResponse>(requireActivity()) {
                override fun onSuccess(body: SubscriptionGetExpiryDateResponse) {
                    val result = body.baseResponse
                    val expiryDate = body.expiryDate

                    if (result.success)
                        addSubscription(subscriptionId, transactionId, expiryDate)
                }
            })
    }

    /**
     * Skips when the stored expiry date equals the new one, so each distinct date is sent at most
     * once. It is stored before the request, so a failed request is not retried for that date.
     */
    internal fun addSubscription(
        subscriptionId: String,
        transactionId: String,
        expiryDate: String
    ) {
        if (Helper.shared.getPreferences(requireContext(), Keys.SubscriptionExpireDate) ==
            expiryDate
        )
            return
        Helper.shared.setPreferences(requireContext(), Keys.SubscriptionExpireDate, expiryDate)
        api.subscriptionsAdd(subscriptionId, transactionId, expiryDate)
            .enqueue(object : BaseCallback<BaseResponse>(requireActivity()) {
                override fun onSuccess(body: BaseResponse) {}
            })
    }

    /**
     * Shared by every instance of this fragment for the life of the process.
     */
    companion object {
        var isFirstOpening = true
    }
}
