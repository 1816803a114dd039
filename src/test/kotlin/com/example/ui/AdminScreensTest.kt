/*
 * Drives MainActivity under Robolectric through each admin panel section and the backend setup
 * screen, and checks both the screen and the AppViewModel state behind it. Each test logs in
 * through the real form, then opens the drawer, the panel and one section, so every test relies on
 * login, openPanel and the small helpers shows, waitFor, tap and type. The rule chain starts the
 * backend first, then turns off its popup notice, then launches the activity, so the activity's
 * first sync already sees that setting. Results of callback-style view-model calls are awaited
 * through result.
 */
package com.example.ui

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.BackendRule
import com.example.MainActivity
import com.example.app
import com.example.awaitUntil
import com.example.unreachableUrl
import com.example.visibleTexts
import com.example.viewmodel.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The admin panel's jobs and the backend setup screen, from MainActivity against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AdminScreensTest {
    /**
     * Outermost rule: its backend has to exist before noPopup writes to its settings and before
     * the activity launches.
     */
    private val backendRule = BackendRule()
    // The server shows no popup notice here (it is the account screens' job)
    private val noPopup = object : ExternalResource() {
        // The chain runs this after backendRule's set-up and before the activity starts, so the
        // setting is already in place when the app first reaches the server.
        override fun before() { backendRule.backend.settings["popup_notice_enabled"] = false }
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain sets up from the outer rule inward (backend, noPopup, activity) and tears down in
     * the reverse order.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backendRule).around(noPopup).around(rule)

    /**
     * Looked up on each call, so it returns the view model that ViewModelProvider keeps for the
     * current activity, which is the one the screens use.
     */
    private fun vm() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    /**
     * With the default substring match, a text such as "Proofs" also counts when it sits inside a
     * longer label. fetchSemanticsNodes returns an empty list rather than failing when nothing
     * matches.
     */
    private fun shows(text: String, substring: Boolean = true) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 seconds. On a timeout it throws an AssertionError that lists the visible
     * texts, so a failure shows what was on screen.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(10_000) { shows(text) }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not on screen: ${rule.visibleTexts()}", e)
    }
    /**
     * Scrolls the node into view first. runCatching drops the failure for a node that isn't in a
     * scrollable container, and the click then runs anyway. onNodeWithText needs exactly one
     * match.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /** The screen's list (the closed drawer scrolls too). */
    private fun list() = rule.onNode(hasScrollAction() and !hasAnyDescendant(hasText("Switch Account")))
    /**
     * Replaces the field's whole text instead of appending to it, so a test can retype the same
     * field, as configEdit does.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /** Logs in through the AuthScreen like a user, then waits for home and its sync. */
    private fun login(phone: String, pass: String = "admin") {
        awaitUntil { !vm().isSyncing } // the start's sync first, so no older sync lands after the login's
        rule.onNodeWithText("Mobile Number (মোবাইল নম্বর)").performTextInput(phone)
        rule.onNodeWithText("Password (পাসওয়ার্ড)").performTextInput(pass)
        rule.onNodeWithText("Login").performClick()
        // "Sync Now" appears once home is shown. The following wait lets the sync that the login
        // started finish before the test reads the view model.
        waitFor("Sync Now")
        awaitUntil { !vm().isSyncing }
    }

    /** Opens the panel from the drawer, then one of its sections. */
    private fun openPanel(section: String, phone: String = "01700000000", pass: String = "admin") {
        login(phone, pass)
        rule.onNodeWithContentDescription("Menu").performClick()
        tap("Admin Control Panel")
        // One section tab showing means the panel has opened; only then is the requested section
        // tapped.
        waitFor("Proofs")
        tap(section)
    }

    /**
     * Turns a callback-style call into a blocking one. The lambda stores the success flag,
     * awaitUntil polls until it is set, and the message is dropped. After that wait the !! cannot
     * fail.
     */
    private fun result(call: ((Boolean, String) -> Unit) -> Unit): Boolean {
        var ok: Boolean? = null
        call { success, _ -> ok = success }
        awaitUntil { ok != null }
        return ok!!
    }

    @Test fun adminLoginGate() {
        // A user without the admin role whose admin session has ended sees the login form
        vm().isAdminAuthenticated = true
        openPanel("Config", "01500000001", "123")
        vm().closeAdmin()
        waitFor("Admin Phone")
        assertFalse(shows("Proofs"))
        type("Admin Phone", "01700000000")
        type("Password", "wrong")
        tap("Login")
        // A wrong password shows the error and keeps the sections hidden.
        waitFor("Wrong admin credentials")
        assertFalse(shows("Proofs"))
        type("Password", "admin")
        tap("Login")
        waitFor("Proofs")
        // Leaving the panel ends the admin session
        rule.onNodeWithContentDescription("Back").performClick()
        // Waits on the view-model flag, because the panel is no longer on screen to check.
        rule.waitUntil(5_000) { !vm().isAdminAuthenticated }
    }

    @Test fun configEdit() {
        openPanel("Config")
        type("Daily Bonus Amount", "twenty")
        tap("Save Config")
        // The non-numeric value is refused with a message that names the field, and the stored
        // bonus keeps its earlier value of 12.
        waitFor("(Number needed): Daily Bonus Amount")
        assertEquals(12, vm().adminConfig.dailyBonusAmount)
        type("Daily Bonus Amount", "25")
        type("Theme Colour Hex", "#2E7D32")
        tap("Save Config")
        waitFor("Config saved")
        assertEquals(25, vm().adminConfig.dailyBonusAmount)
        // 0xFF2E7D32 is the saved hex with full alpha, so the theme colour must equal exactly what
        // was typed.
        assertEquals(0xFF2E7D32.toInt(), vm().primaryColor.toArgb())
    }

    @Test fun usersBlockAndBalance() {
        openPanel("Users")
        rule.onAllNodesWithText("Block")[0].performClick() // Demo User, first in the list
        waitFor("⛔ Blocked")
        // Checked in the view model by phone number, since the card only shows a badge.
        assertTrue(vm().users.first { it.phone == "01500000001" }.isBlocked)
        // Index 0 relies on Demo User's card still coming first after the block.
        rule.onAllNodesWithText("Balance")[0].performTextReplacement("lots")
        rule.onAllNodesWithText("Set")[0].performClick()
        // A non-number balance is refused in the same way as the config field.
        waitFor("(Number needed): Balance")
        rule.onAllNodesWithText("Balance")[0].performTextReplacement("777")
        rule.onAllNodesWithText("Set")[0].performClick()
        waitFor("🪙 777")
        assertEquals(777, vm().users.first { it.phone == "01500000001" }.balance)
    }

    @Test fun tasksAddAndDelete() {
        openPanel("Tasks")
        // Saving with every field empty is refused before anything is typed.
        tap("Save Task")
        waitFor("Title, reward and duration needed")
        type("Task Title", "Visit Admin Blog")
        type("Reward (Coins)", "30")
        type("Duration (Seconds)", "20")
        type("Task URL", "https://blog.example/post")
        tap("Save Task")
        waitFor("Task saved: Visit Admin Blog")
        assertTrue(vm().tasks.any { it.title == "Visit Admin Blog" && it.reward == 30 })
        // The new task may lie below the screen's edge, so the list is scrolled to it before its
        // delete button is used.
        list().performScrollToNode(hasText("Visit Admin Blog"))
        rule.onNodeWithContentDescription("Delete: Visit Admin Blog").performClick()
        // The exact match keeps longer texts such as "Task saved: Visit Admin Blog" from counting
        // as the task still being listed.
        rule.waitUntil(5_000) { !shows("Visit Admin Blog", substring = false) }
        assertFalse(vm().tasks.any { it.title == "Visit Admin Blog" })
    }

    @Test fun microTaskAddAndActiveSwitch() {
        openPanel("Micro Tasks")
        tap("➕ Add Micro Task")
        tap("Save")
        waitFor("Title, reward and workers needed")
        type("Title", "Follow Admin Page")
        // Only the title is typed before this save succeeds, so the form's reward and worker
        // fields must already hold values.
        tap("Save")
        waitFor("Micro task saved: Follow Admin Page")
        // The new micro task is added at the end of the list and starts out active.
        assertTrue(vm().microTasks.last().let { it.title == "Follow Admin Page" && it.isActive })
        list().performScrollToNode(hasText("Follow Admin Page"))
        rule.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick() // the new card's switch
        // The last toggleable node is taken as the new card's switch; the view model's last item
        // must turn inactive.
        rule.waitUntil(5_000) { !vm().microTasks.last().isActive }
    }

    @Test fun proofReviewApproveCreditsReward() {
        // Another user of the app submits proof for the server's micro task 1 (35 coins)
        val user = AppViewModel(app())
        assertTrue(result { user.registerUser("Proof User", "01911112222", "pw", "", it) })
        awaitUntil { !user.isSyncing }
        assertTrue(result { user.requestSendOtp("01911112222", it) })
        // The code is read straight from what the backend recorded for this phone.
        assertTrue(result { user.requestVerifyOtp("01911112222", backendRule.backend.otpFor("01911112222")!!, it) })
        user.fetchMicroTasks()
        // Waits until the micro task list has loaded, so task 1 is known before the proof is sent.
        awaitUntil { user.microTasks.first().title == "Subscribe YouTube Channel" }
        assertTrue(result { user.submitMicroTaskProof(1, "MyChannel", "https://img.example/shot.png", onResult = it) })

        openPanel("Proofs")
        tap("Approved")
        // Before review, the Approved filter doesn't list the new proof.
        assertFalse(shows("Proof User"))
        tap("Pending")
        waitFor("Proof User")
        type("Admin Note", "Good proof")
        tap("Approve")
        // The confirmation carries the +35 of task 1's reward.
        waitFor("+35 কয়েন যোগ হয়েছে")
        tap("Approved")
        // Once approved, the proof shows under the Approved filter along with the admin note.
        waitFor("Good proof")
        tap("Users")
        waitFor("Proof User")
        list().performScrollToNode(hasText("Proof User", substring = true))
        rule.waitUntil(10_000) { shows("01911112222 • 🪙 60") } // 25 welcome bonus + 35
    }

    @Test fun noticesAddAndDelete() {
        openPanel("Notices")
        // Publishing with empty fields is refused.
        tap("Publish Notice")
        waitFor("Title and content needed")
        type("Notice Title", "Eid Holiday")
        type("Notice Content", "Withdrawals resume on Sunday.")
        tap("Publish Notice")
        waitFor("Notice published")
        // A new notice is put at the front of the list.
        assertEquals("Eid Holiday", vm().notices.first().title)
        list().performScrollToNode(hasText("Eid Holiday"))
        rule.onNodeWithContentDescription("Delete: Eid Holiday").performClick()
        rule.waitUntil(5_000) { !shows("Eid Holiday") }
        assertFalse(vm().notices.any { it.title == "Eid Holiday" })
    }

    @Test fun withdrawMethodToggle() {
        openPanel("Methods")
        list().performScrollToNode(hasText("bKash Personal"))
        // The switch starts on, and one click turns it off both on screen and in the view model.
        rule.onNodeWithContentDescription("Active: bKash Personal").assertIsOn().performClick()
        rule.onNodeWithContentDescription("Active: bKash Personal").assertIsOff()
        assertFalse(vm().withdrawMethods.first { it.id == "MTH_BKASH" }.isActive)
    }

    @Test fun backendSetupConnectionTest() {
        login("01700000000")
        // Backend Setup is an entry in the home list, scrolled to rather than reached from the
        // drawer.
        list().performScrollToNode(hasText("Backend Setup"))
        rule.onNodeWithText("Backend Setup").performClick()
        waitFor("Backend URL (api.php)")
        // The URL field starts filled in with the backend URL in use.
        assertTrue(shows(backendRule.backend.url))
        type("Backend URL (api.php)", unreachableUrl())
        tap("Save URL")
        tap("Test Connection")
        // After the unreachable URL is saved, the connection test fails with a ❌ message. Saving
        // the real URL again makes the test pass.
        waitFor("❌")
        type("Backend URL (api.php)", backendRule.backend.url)
        tap("Save URL")
        tap("Test Connection")
        waitFor("সার্ভার কানেকশন সফল")
    }
}
