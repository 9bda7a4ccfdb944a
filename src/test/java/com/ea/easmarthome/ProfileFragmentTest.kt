/*
 * Robolectric tests of the profile screen inside MainActivity. Each test signs in one of the seed
 * users through start, opens the profile tab, and then works the screen only through the shared
 * helpers: tapRow for list rows, and waitFor with tapAlert for dialogs. Results are read from the
 * intents that the shadow activity records, from Helper.shared preferences, User.shared, the
 * clipboard and the API server's state. Posted work runs only when the main looper is idled, so
 * each step idles it before anything is checked.
 */
package com.ea.easmarthome

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.ea.easmarthome.enums.EditValueScreenType
import com.ea.easmarthome.enums.Keys
import com.ea.easmarthome.helpers.Helper
import com.ea.easmarthome.managers.GoogleSignInManager
import com.ea.easmarthome.objects.User
import com.ea.easmarthome.ui.common.EditValueActivity
import com.ea.easmarthome.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    /**
     * Clicking profileButton only queues the switch to the profile screen; idling the main looper
     * carries it out, so the profile views exist when the test reads them.
     */
    private fun profile(user: User) = start(user).get().also {
        it.findViewById<View>(R.id.profileButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Resolves string ids to their text, keeping the order, so an expected menu compares directly
     * with what titles() returns.
     */
    private fun menu(vararg titleIds: Int) = titleIds.map { app.getString(it) }

    /**
     * Searches only the direct children of the content frame; single() fails the test unless there
     * is exactly one progress bar there.
     */
    private fun MainActivity.loadingView() = findViewById<ViewGroup>(android.R.id.content).let { content ->
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<ProgressBar>().single()
    }

    @Test
    fun theMenuFollowsTheLoginTypeAndTheAppPasswordAndOpensItsScreens() {
        val activity = profile(ada)
        assertEquals("Ada Lovelace", activity.findViewById<TextView>(R.id.nameSurnameTextView).text)
        // ada logs in by e-mail and has no app password stored, so her menu has change_password
        // and add_app_password, in this order.
        assertEquals(
            menu(R.string.change_name_surname, R.string.change_password, R.string.add_app_password,
                R.string.delete_my_account, R.string.logout),
            activity.titles()
        )
        // tapRow has already idled the looper, so the started intent is recorded by the time
        // nextStartedActivity is read.
        activity.tapRow(R.string.change_name_surname)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(EditValueActivity::class.java.name, next.component!!.className)
        assertEquals(EditValueScreenType.ChangeName, next.getSerializableExtra("screenType"))

        // With a password stored, alan, a Google user, gets remove_app_password in place of
        // add_app_password and no change_password row.
        Helper.shared.setPreferences(app, Keys.AppPassword, "1234")
        assertEquals(
            menu(R.string.change_name_surname, R.string.remove_app_password,
                R.string.delete_my_account, R.string.logout),
            profile(alan).titles()
        )
    }

    @Test
    fun removesTheAppPassword() {
        Helper.shared.setPreferences(app, Keys.AppPassword, "1234")
        val activity = profile(ada)
        activity.tapRow(R.string.remove_app_password)
        // waitFor keeps idling for up to 10 s, because the alert may come from posted work rather
        // than from the tap itself.
        waitFor { alertMessage() == app.getString(R.string.do_you_want_to_remove_app_password) }
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertNull(Helper.shared.getPreferences(app, Keys.AppPassword))

        // Moving the looper clock on by 100 ms runs the delayed posts due by then, and the success
        // alert is awaited only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor { alertMessage() == app.getString(R.string.app_password_removed_successfully) }
        tapAlert(DialogInterface.BUTTON_NEUTRAL)
        assertNotNull(activity.row(app.getString(R.string.add_app_password)))
    }

    @Test
    fun copiesTheEmailAndShowsATickForThreeSeconds() {
        val activity = profile(ada)
        activity.findViewById<View>(R.id.emailContainerLinearLayout).performClick()
        assertEquals("ada@example.com",
            app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        val copy = activity.findViewById<ImageView>(R.id.copyImageView)
        // createdFromResId names the resource the drawable was made from: the tick right after
        // copying, and the copy icon again after three seconds of looper time.
        assertEquals(R.mipmap.tick, shadowOf(copy.drawable).createdFromResId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(R.mipmap.copy, shadowOf(copy.drawable).createdFromResId)
    }

    @Test
    fun deletingTheAccountWithoutASignedInUserDoesNothing() {
        // Built without start, so no user is stored and no location permission is granted.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.profileButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.tapRow(R.string.delete_my_account)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun logsOut() {
        val activity = profile(ada)
        activity.tapRow(R.string.logout)
        assertFalse(User.shared.isLoggedIn)
        // Logging out clears both the in-memory user and the stored one, then starts MainActivity
        // again.
        assertNull(Helper.shared.getPreferences(app, Keys.User))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletesAGoogleAccountOnlyWhenTheSameAccountSignsIn() {
        val activity = profile(alan)
        // A Google account other than alan's: after he confirms, the loading view ends hidden and
        // no alert is showing, so nothing was deleted.
        GoogleSignInManager.account = "someone@gmail.com" to "g-someone"
        activity.tapRow(R.string.delete_my_account)
        waitFor { alertMessage() == app.getString(R.string.do_you_really_want_to_delete_your_account) }
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.GONE, activity.loadingView().visibility)
        assertNull(alert())

        // With the matching account, a second confirmation follows, and once it is accepted the
        // server's users no longer contain u-alan.
        GoogleSignInManager.account = "alan@gmail.com" to "g-alan"
        activity.tapRow(R.string.delete_my_account)
        waitFor { alert() != null }
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        waitFor { alertMessage() == app.getString(R.string.your_account_deleted_successfully) }
        assertFalse(serverState().getJSONArray("users").toString().contains("u-alan"))
        tapAlert(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(User.shared.isLoggedIn)
        // account lives in a companion object, which outlives this test, so it is cleared for the
        // tests that follow.
        GoogleSignInManager.account = null
    }

    @Test
    fun deletingAnAppleAccountStartsAppleSignInAndAnEmailAccountOpensItsScreen() {
        val apple = profile(grace)
        apple.tapRow(R.string.delete_my_account)
        waitFor { alert() != null }
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        // Confirming starts Apple sign-in, seen as an ACTION_VIEW intent for the appleid.apple.com
        // authorization page.
        val signIn = shadowOf(apple).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, signIn.action)
        assertEquals("appleid.apple.com", signIn.data!!.host)

        val email = profile(ada)
        // An e-mail account gets no confirmation dialog; the tap goes straight to the edit screen
        // with screenType DeleteMyAccount.
        email.tapRow(R.string.delete_my_account)
        assertEquals(EditValueScreenType.DeleteMyAccount,
            shadowOf(email).nextStartedActivity.getSerializableExtra("screenType"))
    }
}
