/*
 * Covers two app-wide behaviours of MainActivity under Robolectric: the offline banner, driven by
 * the connectivity service, and the My Referrals screen, fed by the backend. The rule chain starts
 * the backend before the activity. The offline test fakes losing and regaining the network through
 * Robolectric's ConnectivityManager shadow, calling each registered callback by hand. The referral
 * test signs a user up through the view model, then uses onServer to act as a second phone over
 * plain HTTP, so the screen has to fetch the friend's progress from the server.
 */
package com.example.ui

import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.BackendRule
import com.example.MainActivity
import com.example.awaitUntil
import com.example.viewmodel.AppViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The offline banner and My Referrals, from MainActivity against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppShellTest {
    private val backendRule = BackendRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backendRule).around(rule)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Posts form-encoded pairs to the backend as another phone would, bypassing the app entirely.
     * Only values are URL-encoded, not keys. The reply is only searched for a quoted "success", so
     * any refused action fails the test.
     */
    private fun onServer(vararg p: Pair<String, String>) {
        val c = URL(backendRule.backend.url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(p.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        assertTrue(c.inputStream.use { String(it.readBytes()) }.contains("\"success\""))
    }

    @Test fun offlineBannerShowsWhileTheNetworkIsGone() {
        val banner = "ইন্টারনেট সংযোগ নেই (Offline Mode)"
        assertTrue(rule.onAllNodesWithText(banner).fetchSemanticsNodes().isEmpty())
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // The current network and its info are kept so the same objects can be put back later.
        // With null set, the service reports no connection to any code that asks during the
        // callbacks.
        val connected = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        // Each registered callback is told about the loss directly.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        rule.waitUntil(5_000) { shows(banner) }

        shadowOf(cm).setActiveNetworkInfo(connected)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        rule.waitUntil(5_000) { !shows(banner) }
    }

    @Test fun myReferralsShowsTheRefereesProgressAndTheCommission() {
        val phone = "01911000031"
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        var answer: Boolean? = null
        vm.registerUser("Referrer", phone, "pw", "") { ok, _ -> answer = ok }
        // Waits for both the registration answer and the sync it starts.
        awaitUntil { answer == true && !vm.isSyncing }
        answer = null
        // Verification is started inside the send callback, so it runs only after a code exists on
        // the backend.
        vm.requestSendOtp(phone) { _, _ -> vm.requestVerifyOtp(phone, backendRule.backend.otpFor(phone)!!) { ok, _ -> answer = ok } }
        awaitUntil { answer == true }
        // Dismissed so the popup notice doesn't stand between the test and the drawer.
        vm.dismissPopupNotice(true)
        // A friend on another phone signs up with this user's code and does the 3 required tasks
        onServer("action" to "register", "name" to "Friend", "phone" to "01911000032", "password" to "pw", "refer_code" to phone, "device_id" to "DEV-FRIEND")
        // The friend completes tasks 1 and 2 (15 s and 20 s spent), which is two of the three
        // required tasks.
        for ((id, seconds) in listOf(1 to "15", 2 to "20")) onServer("action" to "complete_task", "phone" to "01911000032", "task_id" to "$id", "time_spent_seconds" to seconds)

        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("My Referrals").performClick()
        // "2 / 3" is the friend's progress, and the referral still counts as in progress.
        rule.waitUntil(5_000) { shows("2 / 3") }
        rule.onNodeWithText("In Progress (1)").assertExists()

        onServer("action" to "complete_task", "phone" to "01911000032", "task_id" to "3", "time_spent_seconds" to "25")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Menu").performClick()
        // The screen is left and reopened so it fetches again after the third task.
        rule.onNodeWithText("My Referrals").performClick()
        rule.waitUntil(5_000) { shows("Unlocked (1)") }
        rule.onNodeWithText("\ud83e\ude99 40").assertExists() // the server's referrer bonus
    }
}
