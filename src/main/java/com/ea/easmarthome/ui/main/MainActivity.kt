/*
 * Hosts Home and Profile as tagged fragments in R.id.container and switches between them with hide
 * and show. Its companion holds state that other screens share: the add-device request and the
 * sign-in managers. onCreate loads the stored user before any screen is shown. The network monitor
 * runs only between onStart and onStop.
 */
package com.ea.easmarthome.ui.main

import android.os.Bundle
import android.view.View
import com.ea.easmarthome.R
import com.ea.easmarthome.api.NetworkManager
import com.ea.easmarthome.managers.AppleSignInManager
import com.ea.easmarthome.managers.GoogleSignInManager
import com.ea.easmarthome.managers.NetworkMonitor
import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.base.BaseActivity
import com.ea.easmarthome.ui.base.BaseFragment
import com.ea.easmarthome.ui.home.HomeFragment
import com.ea.easmarthome.ui.profile.ProfileFragment

/**
 * The start: Home and Profile, switched by the buttons at the bottom.
 */
class MainActivity : BaseActivity() {

    private lateinit var networkMonitor: NetworkMonitor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        User.shared.load(this)
        // The companion's lateinit managers exist only after a MainActivity has been created;
        // reading them earlier throws UninitializedPropertyAccessException.
        googleSignInManager = GoogleSignInManager()
        appleSignInManager = AppleSignInManager(this)

        findViewById<View>(R.id.homeButton).setOnClickListener { showFragment("home", R.string.home) }
        findViewById<View>(R.id.profileButton).setOnClickListener {
            showFragment("profile", R.string.profile)
        }
        // After recreation the FragmentManager restores both screens itself, so adding Home again
        // would stack a second copy.
        if (savedInstanceState == null) showFragment("home", R.string.home)

        // A change of network shows the no-connection alert when the phone is left offline.
        networkMonitor = NetworkMonitor(this)
        networkMonitor.onNetworkChange = {
            runOnUiThread { NetworkManager(this).isConnected(true) }
        }
    }

    override fun onStart() {
        super.onStart()
        networkMonitor.startMonitoring()
    }

    override fun onStop() {
        super.onStop()
        networkMonitor.stopMonitoring()
    }

    /**
     * Shows the screen with this tag and hides the other. Both stay attached, so that a screen's
     * requests can still answer while it is hidden.
     */
    private fun showFragment(tag: String, titleId: Int) {
        setScreenTitle(titleId)
        val transaction = supportFragmentManager.beginTransaction()
        // The target is hidden here too and then shown below, and the later operation in one
        // transaction wins. For example, tapping Profile first hides Home and adds a new
        // ProfileFragment. Tapping Home next hides both and shows the existing Home again. Any tag
        // other than "home" creates a ProfileFragment.
        supportFragmentManager.fragments.filterIsInstance<BaseFragment>().forEach { transaction.hide(it) }
        supportFragmentManager.findFragmentByTag(tag)?.let { transaction.show(it) }
            ?: transaction.add(R.id.container, if (tag == "home") HomeFragment() else ProfileFragment(), tag)
        // commit is asynchronous, so the switch happens on a later pass of the main thread.
        transaction.commit()
    }

    companion object {
        /**
         * Set by AddNewDeviceActivity: Home adds deviceKeyToBeAdded, or a key on the clipboard.
         */
        var isAddDevice = false
        var deviceKeyToBeAdded: String? = null
        lateinit var googleSignInManager: GoogleSignInManager
        lateinit var appleSignInManager: AppleSignInManager
    }
}
