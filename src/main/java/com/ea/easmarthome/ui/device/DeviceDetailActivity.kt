/*
 * Takes the DeviceList from the "device" extra and titles the screen with deviceName, or deviceKey
 * when the name is null. One settings button fills the content view, and its tap passes the same
 * object on under the same extra name.
 */
package com.ea.easmarthome.ui.device

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.ea.easmarthome.R
import com.ea.easmarthome.models.DeviceList
import com.ea.easmarthome.ui.base.BaseActivity

/**
 * A device's screen, named after it, with the way to its settings.
 */
class DeviceDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the device extra is missing.
        val device = intent.getSerializableExtra("device") as DeviceList
        title = device.deviceName ?: device.deviceKey

        val settingsButton = Button(this)
        settingsButton.setText(R.string.device_settings)
        settingsButton.setOnClickListener {
            startActivity(Intent(this, DeviceSettingsActivity::class.java).putExtra("device", device))
        }
        setContentView(settingsButton)
    }
}
