/*
 * Checks mostly-read screens of MainActivity under Robolectric against the backend: history, top
 * earners, feedback, notices, support links and the work video. Tests set up a user with signedUp
 * and, where a bonus is needed, verified. The backend state they expect comes either from this
 * device's view-model calls or from onServer, which posts as a different phone. Screen checks wait
 * for one text, or for several in order through waitForInOrder, and opened links are read back
 * through openedLink.
 */
package com.example.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.BackendRule
import com.example.MainActivity
import com.example.awaitUntil
import com.example.viewmodel.AppViewModel
import com.example.visibleTexts
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** History, top earners, feedback, notices, support and work video: from MainActivity against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class InfoScreensTest {
    private val backendRule = BackendRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backendRule).around(rule)

    /**
     * A getter, so each read returns the view model the activity currently holds.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val phone = "01911000001"

    /**
     * Blocks until the callback fires and returns both the flag and the message.
     */
    private fun result(call: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        var answer: Pair<Boolean, String>? = null
        call { ok, message -> answer = ok to message }
        awaitUntil { answer != null }
        return answer!!
    }

    /** Another user, on another phone, does something on the server. */
    private fun onServer(vararg p: Pair<String, String>) {
        val c = URL(backendRule.backend.url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { out -> out.write(p.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        // Fails the test unless the reply contains a quoted "success".
        assertTrue(c.inputStream.use { String(it.readBytes()) }.contains("\"success\""))
    }

    /** Set-up: this device's user registers (welcome bonus on the server), the popup notice is put away. */
    private fun signedUp() {
        awaitUntil { !vm.isSyncing }
        val (ok, message) = result { vm.registerUser("Info User", phone, "pw", "", it) }
        assertTrue(message, ok)
        // Waits for the sync and for both fetches, so each screen opens on settled data.
        awaitUntil { !vm.isSyncing && !vm.isFetchingRecentActivity && !vm.isFetchingLeaderboard }
        vm.dismissPopupNotice(true)
    }

    /** Set-up for the bonus: the number verified with the code the server made. */
    private fun verified() {
        assertTrue(result { vm.requestSendOtp(phone, it) }.first)
        // Runs after the send, so the backend has a code on record for this phone.
        assertTrue(result { vm.requestVerifyOtp(phone, backendRule.backend.otpFor(phone)!!, it) }.first)
    }

    private fun open(drawerTitle: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(drawerTitle).performClick()
        rule.waitForIdle()
    }

    /** Through the home menu: the drawer's last entries lie below a phone screen's edge. */
    private fun openFromHome(menuTitle: String) {
        rule.onNodeWithText(menuTitle).performClick()
        rule.waitForIdle()
    }

    /**
     * An exact-text match, waiting for up to 10 seconds.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the screen shows [texts] one after another in this order. */
    private fun waitForInOrder(vararg texts: String) = rule.waitUntil(10_000) {
        val shown = rule.visibleTexts()
        // Each text's first index must be found and must rise, so indices [3, 5, 8] pass and [3,
        // 8, 5] fail. indexOf only finds the first occurrence of a repeated text such as "+25
        // Coins".
        val at = texts.map { shown.indexOf(it) }
        at.all { it >= 0 } && at.zipWithNext().all { (a, b) -> a < b }
    }

    /**
     * Takes the next recorded intent and returns its URI only for a VIEW action, otherwise null.
     * Each call uses up one recorded intent, so calls follow the clicks in order.
     */
    private fun openedLink(): String? = shadowOf(rule.activity).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.toString()

    @Test fun historyShowsServerActivityRefreshedAfterABonusAndTheUsersTransactions() {
        signedUp()
        open("Recent Activity & History")
        waitForText("🪙 Welcome Bonus")
        assertFalse(rule.visibleTexts().contains("🪙 Daily Bonus")) // too early: not claimed yet

        verified()
        assertTrue(result { vm.claimDailyBonus(it) }.first) // as the bonus screen does
        rule.onNodeWithContentDescription("Refresh").performClick()
        // Newest first: the 12-coin bonus comes above the 25-coin welcome bonus.
        waitForInOrder("🪙 Daily Bonus", "+12 Coins", "🪙 Welcome Bonus", "+25 Coins")

        // The tab label counts this user's two transactions.
        rule.onNodeWithText("Transactions (2)").performClick()
        waitForInOrder("Daily Bonus", "+12 Coins", "Welcome Bonus", "+25 Coins")
        assertFalse(rule.visibleTexts().contains("Task Reward")) // the demo user's rows are not this user's
    }

    @Test fun topEarnersShowTheServerRankingFetchedOnEntry() {
        // The other phone registers first and also gets the 25-coin welcome bonus.
        onServer("action" to "register", "name" to "Other User", "phone" to "01911000002", "password" to "pw", "device_id" to "DEV-OTHER")
        signedUp()
        open("Top Earners (লিডারবোর্ড)")
        // Phones are shown masked, and the two users start out tied at 25 coins.
        waitForInOrder("#1", "Other User", "📱 0191***002", "👑 Champion", "🪙 25", "#2", "Info User", "📱 0191***001", "🥈 Elite")
        assertFalse(rule.visibleTexts().contains("Demo User")) // not the local ranking

        verified()
        assertTrue(result { vm.claimDailyBonus(it) }.first)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()
        open("Top Earners (লিডারবোর্ড)")
        // 25 + 12 = 37 puts Info User at the top after the screen is reopened.
        waitForInOrder("#1", "Info User", "📱 0191***001", "👑 Champion", "🪙 37", "#2", "Other User")
    }

    @Test fun feedbackNeedsASubjectThenIsSubmittedAndListedFromTheServer() {
        signedUp()
        open("Feedback (মতামত ও অভিযোগ)")
        // A category is picked and the message typed, but the subject is left empty.
        rule.onNodeWithText("Bug").performClick()
        rule.onNodeWithText("Message (বিস্তারিত)").performTextInput("The bonus button does nothing")
        rule.onNodeWithText("Submit (জমা দিন)").performClick()
        waitForText("বিষয় এবং বিস্তারিত বিবরণ লিখুন!") // empty subject refused

        rule.onNodeWithText("Subject (বিষয়)").performTextInput("Bonus button")
        rule.onNodeWithText("Submit (জমা দিন)").performClick()
        waitForText("Feedback submitted. The admin will reply soon.")

        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()
        open("Feedback (মতামত ও অভিযোগ)")
        rule.waitUntil(10_000) { rule.visibleTexts().any { it.startsWith("Bug • 20") } } // the server's date, not "Just now"
        // The status comes before the subject and the message.
        waitForInOrder("Pending", "Bonus button", "The bonus button does nothing")
    }

    @Test fun noticeBoardSupportAndWorkVideoFollowTheServerSettings() {
        signedUp()
        openFromHome("নোটিশ")
        // The notices come from the server in its order.
        waitForInOrder("📢 Payment Update", "উত্তোলন রিকোয়েস্ট ২৪ ঘণ্টার মধ্যে পাঠানো হবে।", "📅 2026-08-22", "📢 New Micro Tasks")
        assertFalse(rule.visibleTexts().contains("📢 সতর্কবার্তা ও নিয়মাবলী")) // the built-in notices are replaced
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()

        openFromHome("সাপোর্ট")
        rule.onNodeWithText("টেলিগ্রাম চ্যানেলে যুক্ত হোন").performClick()
        // Each group button opens the link set on the server.
        assertEquals("https://t.me/multilink_channel", openedLink())
        rule.onNodeWithText("টেলিগ্রাম সাপোর্ট গ্রুপে যুক্ত হোন").performClick()
        assertEquals("https://t.me/multilink_support", openedLink())
        rule.onNodeWithText("মতামত ও অভিযোগ পাঠান (Feedback)").performClick()
        waitForText("Submit (জমা দিন)")
        rule.onNodeWithContentDescription("Back").performClick()
        // The first Back leaves feedback and the second leaves support.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()

        openFromHome("কাজের ভিডিও")
        rule.onNodeWithText("ভিডিও দেখুন (Watch Video)").performClick()
        // The work video button opens the video link set on the server.
        assertEquals("https://video.example/how-to-work", openedLink())
    }
}
