/*
 * Builds a key field and an Add button in code. The tap stores the trimmed key and the add flag in
 * MainActivity's companion, then closes this screen.
 */
package com.ea.easmarthome.ui.device

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.ea.easmarthome.R
import com.ea.easmarthome.ui.base.BaseActivity
import com.ea.easmarthome.ui.main.MainActivity

/**
 * Takes a device key and hands it to Home, which adds it when it resumes.
 */
class AddNewDeviceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreenTitle(R.string.add)

        val keyEditText = EditText(this)
        keyEditText.setHint(R.string.device_key)
        val addButton = Button(this)
        addButton.setText(R.string.add)
        addButton.setOnClickListener {
            // Trimmed, so " FREE1 " is stored as "FREE1".
            MainActivity.deviceKeyToBeAdded = keyEditText.text.toString().trim()
            MainActivity.isAddDevice = true
            finish()
        }

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // The field must stay the first child and the button the second, because HomeFragmentTest
        // reaches them by index.
        layout.addView(keyEditText)
        layout.addView(addButton)
        setContentView(layout)
    }
}
