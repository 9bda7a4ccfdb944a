/*
 * Shows the signed-in user's profile screen: name, email, app version and a menu of account
 * actions that is rebuilt on every resume. Tapping the email copies it and swaps the copy icon for
 * a tick for three seconds. Each menu item either carries an Intent, which is started directly, or
 * a MenuItemAction, which routes to removing the app password, deleting the account or logout().
 * Google account deletion runs Google sign-in again, compares the returned id with the stored
 * email and then calls the delete API; Apple deletion starts Apple sign-in. Every flow reuses the
 * alert from getAlert(), so each one first resets the alert's button visibility, message type and
 * message before showing it.
 */
package com.ea.easmarthome.ui.profile

import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ea.easmarthome.R
import com.ea.easmarthome.adapters.ListAdapter
import com.ea.easmarthome.api.BaseCallback
import com.ea.easmarthome.databinding.FragmentProfileBinding
import com.ea.easmarthome.enums.EditValueScreenType
import com.ea.easmarthome.enums.Keys
import com.ea.easmarthome.enums.LoginType
import com.ea.easmarthome.enums.MenuItemAction
import com.ea.easmarthome.helpers.Constants
import com.ea.easmarthome.helpers.Helper
import com.ea.easmarthome.models.BaseResponse
import com.ea.easmarthome.objects.ListItem
import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.base.BaseFragment
import com.ea.easmarthome.ui.common.EditValueActivity
import com.ea.easmarthome.ui.custom.alert.EAAlert
import com.ea.easmarthome.ui.main.MainActivity

class ProfileFragment: BaseFragment() {

    private var _binding: FragmentProfileBinding? = null
    /**
     * Throws between onDestroyView and the next getFragmentView, because _binding is null then;
     * code that runs later reads _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Built lazily on first use, after context is attached. Each Intent carries an
     * EditValueScreenType under the "screenType" extra, and the same instance is reused every time
     * the menu is rebuilt.
     */
    private val changeNameIntent by lazy {
        Intent(context, EditValueActivity::class.java)
            .putExtra("screenType", EditValueScreenType.ChangeName)
    }

    private val changePasswordIntent by lazy {
        Intent(context, EditValueActivity::class.java)
            .putExtra("screenType", EditValueScreenType.ChangePassword)
    }

    private val addAppPasswordIntent by lazy {
        Intent(context, EditValueActivity::class.java)
            .putExtra("screenType", EditValueScreenType.AddAppPassword)
    }

    private lateinit var listAdapter: ListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * This is the list instance handed to ListAdapter, so it is cleared and refilled in place and
     * the adapter notified, never replaced.
     */
    private val data = ArrayList<ListItem>()
    /**
     * Assigned only in setupMenu while User.shared.isLoggedIn; deleteMyAccount checks
     * isInitialized before reading it.
     */
    lateinit var user: User

    override fun getFragmentView(inflater: LayoutInflater, container: ViewGroup?,
                                 savedInstanceState: Bundle?): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        val root: View = binding.root

        binding.emailContainerLinearLayout.setOnClickListener {
            // Copies the text currently shown in the email view.
            clipboardManager.setPrimaryClip(ClipData.newPlainText("text", binding.emailTextView.text))
            binding.copyImageView.setImageResource(R.mipmap.tick)
            // The view may already be destroyed when the icon is restored
            Handler(Looper.getMainLooper()).postDelayed({
                _binding?.copyImageView?.setImageResource(R.mipmap.copy)
            }, 3000)
        }

        viewManager = LinearLayoutManager(context)
        binding.versionTextView.text = getString(R.string.versionQQ, Helper.shared.appVersion)
        listAdapter = ListAdapter(data)
        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = listAdapter

        }
        // An item with an intent always starts it; only items without one are dispatched by
        // menuItemAction, and any other action does nothing.
        listAdapter.setOnItemClick { item, position ->
            item.intent?.let {
                startActivity(it)
            } ?:run {
                when (item.menuItemAction) {
                    MenuItemAction.RemoveAppPassword -> removeAppPassword()
                    MenuItemAction.DeleteMyAccount -> deleteMyAccount()
                    MenuItemAction.Logout -> logout()
                    else -> {}
                }
            }
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding turns the pending icon-restore task into a no-op.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here means that returning from EditValueActivity refreshes the name, email
        // and which app-password item appears.
        setupMenu()
    }

    private fun setupMenu() {
        // The list starts with all six items and drops those that don't apply, matching each one
        // by its localized title.
        data.clear()
        data.add(ListItem(getString(R.string.change_name_surname), changeNameIntent))
        data.add(ListItem(getString(R.string.change_password), changePasswordIntent))
        data.add(ListItem(getString(R.string.add_app_password), addAppPasswordIntent))
        data.add(ListItem(getString(R.string.remove_app_password), menuItemAction = MenuItemAction.RemoveAppPassword))
        data.add(ListItem(getString(R.string.delete_my_account), menuItemAction = MenuItemAction.DeleteMyAccount))
        data.add(ListItem(getString(R.string.logout), menuItemAction = MenuItemAction.Logout))
        // When logged out, all six items stay and the name and email views keep whatever text they
        // had. Example: a Google user with a saved app password ends up with change name, remove
        // app password, delete my account and logout, four items.
        if (User.shared.isLoggedIn) {
            user = User.shared.user!!
            // A null name or surname becomes an empty string in the formatted text.
            binding.nameSurnameTextView.text = getString(R.string.name_surnameQQ, user.name ?: "", user.surname ?: "")
            binding.emailTextView.text = user.email

            if (user.loginType == LoginType.Google || user.loginType == LoginType.Apple) {
                data.removeAll { it.title == getString(R.string.change_password) }
            }

            // Exactly one of add and remove stays: a null or empty stored app password keeps add,
            // and anything else keeps remove.
            if (Helper.shared.getPreferences(requireActivity(), Keys.AppPassword).isNullOrEmpty()) {
                data.removeAll { it.title == getString(R.string.remove_app_password) }
            } else {
                data.removeAll { it.title == getString(R.string.add_app_password) }
            }
        }
        listAdapter.notifyDataSetChanged()
    }

    private fun removeAppPassword() {
        getAlert().setPositiveButtonHidden(false)
        getAlert().setNegativeButtonHidden(false)
        getAlert().setMessageType(EAAlert.MessageType.None)
        getAlert().setMessage(R.string.do_you_want_to_remove_app_password)
        // On confirm the preference is removed, and the same alert is reconfigured as a success
        // message with no buttons. Closing it reruns setupMenu, so the menu shows add instead of
        // remove.
        getAlert().setOnPositiveButtonTapped {
            Helper.shared.removePreferences(requireActivity(), Keys.AppPassword)
            getAlert().setPositiveButtonHidden(true)
            getAlert().setNegativeButtonHidden(true)
            getAlert().setMessageType(EAAlert.MessageType.Success)
            getAlert().setMessage(R.string.app_password_removed_successfully)
            getAlert().setOnAlertCloseTapped {
                setupMenu()
            }
            // The fragment manager is read now because requireActivity() inside the delayed task
            // would throw if the fragment were detached by then.
            val supportFragmentManager = requireActivity().supportFragmentManager
            Handler(Looper.getMainLooper()).postDelayed({
                show(getAlert(), supportFragmentManager)
            }, 100)
        }
        show(getAlert(), requireActivity().supportFragmentManager)
    }

    /**
     * user is set only in setupMenu while logged in, so without a signed-in user nothing happens.
     */
    private fun deleteMyAccount() {
        if (!this::user.isInitialized) return
        // Google passes the stored email so the sign-in result can be checked against it; Apple
        // passes none; any other login type opens EditValueActivity in DeleteMyAccount mode.
        when (user.loginType) {
            LoginType.Google -> {
                deleteAccount(user.email)
            }
            LoginType.Apple -> {
                deleteAccount()
            }
            else -> {
                val intent = Intent(context, EditValueActivity::class.java)
                intent.putExtra("screenType", EditValueScreenType.DeleteMyAccount)
                startActivity(intent)

            }
        }
    }

    private fun deleteAccount(email: String? = null) {
        getAlert().setPositiveButtonHidden(false)
        getAlert().setNegativeButtonHidden(false)
        getAlert().setMessageType(EAAlert.MessageType.None)
        getAlert().setMessage(R.string.do_you_really_want_to_delete_your_account)
        getAlert().setOnPositiveButtonTapped {
            getAlert().setPositiveButtonHidden(true)
            getAlert().setNegativeButtonHidden(true)
            // The branch is chosen from user.loginType when the button is tapped, not from whether
            // email was given.
            when (user.loginType) {
                LoginType.Google -> {
                    showLoadingView()
                    // Deletion goes ahead only if the credential id equals the expected email and
                    // the uid is present; the uid is sent as the token. On a mismatch or a null,
                    // only the loading view is hidden and no message is shown.
                    MainActivity.googleSignInManager.beginSignIn { credential, user ->
                        val username = credential?.id
                        val password = user?.uid
                        if (username != null && password != null && email == username) {
                            googleDelete(username, password)
                        } else {
                            hideLoadingView()
                        }
                    }
                }
                LoginType.Apple -> {
                    // Starts Apple sign-in only; no loading view is shown, and the rest of the
                    // flow is up to appleSignInManager.
                    MainActivity.appleSignInManager.initiateSignIn()
                }
                else -> {}
            }
        }
        show(getAlert(), requireActivity().supportFragmentManager)
    }

    private fun googleDelete(googleId: String, googleToken: String) {
        // The alert is preset to Error with hidden buttons, so any unsuccessful response appears
        // as an error; only success switches it to Success.
        getAlert().setPositiveButtonHidden(true)
        getAlert().setNegativeButtonHidden(true)
        getAlert().setMessageType(EAAlert.MessageType.Error)

        api.googleDelete(googleId, googleToken).enqueue(object: BaseCallback<BaseResponse>(requireActivity()) {
            override fun onSuccess(responseBody: BaseResponse) {
                hideLoadingView()
                val responseCode = responseBody.responseCode
                if (responseBody.success) {
                    getAlert().setMessageType(EAAlert.MessageType.Success)
                    getAlert().setMessage(R.string.your_account_deleted_successfully)
                    // logout() runs only when the user closes the success alert, not straight
                    // after the response.
                    getAlert().setOnAlertCloseTapped {
                        logout()
                    }
                } else {
                    // The error text is looked up from the response's responseCode.
                    getAlert().setMessage(Constants.shared.getErrorMessage(requireActivity(), responseCode))
                }

                // The alert is shown for both success and failure responses.
                show(getAlert(), requireActivity().supportFragmentManager)
            }
        })
    }
}
