/*
 * Runs MainActivity under Robolectric against a fresh StubBackend and drives its Compose screens
 * by the texts they show. The rules are chained in a fixed order. First the backend starts and the
 * app is pointed at it. Then a TestWatcher sets server settings from the test method's name. Only
 * after that does the activity launch, so its first sync already sees those settings. waitForText
 * polls the semantics tree and, on timeout, reports what is on screen. registered() skips the
 * register form by calling the activity's own view model, then waits for the home greeting.
 */
package com.example.ui

import android.net.Uri
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.BackendRule
import com.example.MainActivity
import com.example.awaitUntil
import com.example.viewmodel.AppViewModel
import com.example.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Auth, home, drawer gate, verification, popup notice, profile and force update, from MainActivity against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccountScreensTest {
    /**
     * Outer rule: it resets the static view model factory and starts the backend before the
     * activity exists.
     */
    private val backendRule = BackendRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    // What the server holds before the app starts: the popup only for the popup test, version 2 for the update test
    private val serverSettings = object : TestWatcher() {
        // Runs for every test, so the popup is off unless the name starts with popup.
        override fun starting(d: Description) {
            backendRule.backend.settings["popup_notice_enabled"] = d.methodName.startsWith("popup")
            if (d.methodName.startsWith("forceUpdate")) backendRule.backend.settings["app_version"] = 2
        }
    }

    /**
     * Were the activity rule outside serverSettings, the first sync would read the defaults
     * instead.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backendRule).around(serverSettings).around(rule)

    private val phone = "01911222333"

    /**
     * With substring set, part of a node's text is enough to match.
     */
    private fun waitForText(text: String, substring: Boolean = false) = try {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        // runCatching keeps a failure to read the tree from hiding the timeout itself.
        throw AssertionError("\"$text\" not on screen: ${runCatching { rule.visibleTexts() }.getOrNull()}", e)
    }

    /**
     * Finds the field by its label text.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    /** Set-up only: a new user registered through the activity's own view model, home shown after the sync. */
    private fun registered(): AppViewModel {
        // The provider is scoped to the activity, so this is the instance the screens observe.
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        var answer: Pair<Boolean, String>? = null
        vm.registerUser("Rina Akter", phone, "pw", "") { ok, msg -> answer = ok to msg }
        // Waits for both the answer and the sync it triggers, so home shows server data.
        awaitUntil { answer != null && !vm.isSyncing }
        assertTrue(answer!!.second, answer!!.first)
        waitForText("স্বাগতম, Rina Akter")
        return vm
    }

    @Test fun registerWithEmptyNameIsRefusedThenHomeShowsServerWelcomeBonus() {
        rule.onNodeWithText("একাউন্ট নেই? নতুন একাউন্ট খুলুন").performClick()
        type("Mobile Number (মোবাইল নম্বর)", phone)
        type("Password (পাসওয়ার্ড)", "pw")
        rule.onNodeWithText("Register").performClick()
        // The name was left empty, so the form refuses without sending a request.
        waitForText("সবগুলো ঘর সঠিকভাবে পূরণ করুন!")

        type("Full Name (আপনার নাম)", "Rina Akter")
        rule.onNodeWithText("Register").performClick()
        waitForText("🪙 25 Coins") // the server's welcome_bonus (the local fallback would give 20)
        assertTrue(rule.visibleTexts().containsAll(listOf("স্বাগতম, Rina Akter", "Tasks Done: 0")))
    }

    @Test fun loginWithWrongPasswordShowsServerErrorThenAdminHomeHasBackendSetup() {
        type("Mobile Number (মোবাইল নম্বর)", "01700000000")
        type("Password (পাসওয়ার্ড)", "wrong")
        rule.onNodeWithText("Login").performClick()
        // The error shown is the server's own message.
        waitForText("Wrong password")

        // Cleared first so the new password replaces the wrong one instead of being appended.
        rule.onNodeWithText("Password (পাসওয়ার্ড)").performTextClearance()
        type("Password (পাসওয়ার্ড)", "admin")
        rule.onNodeWithText("Login").performClick()
        waitForText("🪙 5000 Coins")
        // The admin's home also lists Backend Setup.
        assertTrue(rule.visibleTexts().containsAll(listOf("স্বাগতম, System Admin", "Backend Setup")))
    }

    @Test fun drawerGateSendsUnverifiedUserToVerificationWhereOtpVerifies() {
        registered()
        rule.onNodeWithContentDescription("Menu").performClick()
        // Daily Bonus is gated: an unverified user lands on the verification screen showing the
        // number.
        rule.onNodeWithText("Daily Bonus").performClick()
        waitForText("আপনার নম্বর: $phone")

        rule.onNodeWithText("Send OTP (ওটিপি পাঠান)").performClick()
        waitForText("OTP sent to $phone")
        rule.onNode(hasText("Resend OTP (", substring = true)).assertIsNotEnabled() // cooldown running
        val code = backendRule.backend.otpFor(phone)!!
        // Any code but the real one, whichever one the stub produced.
        type("OTP Code (ওটিপি কোড)", if (code == "123456") "654321" else "123456")
        rule.onNodeWithText("Verify (ভেরিফাই করুন)").performClick()
        waitForText("Wrong OTP code")

        rule.onNodeWithText("OTP Code (ওটিপি কোড)").performTextClearance()
        type("OTP Code (ওটিপি কোড)", code)
        rule.onNodeWithText("Verify (ভেরিফাই করুন)").performClick()
        waitForText("স্বাগতম, Rina Akter") // back home
    }

    @Test fun popupNoticeComesBackAfterPlainDismissButNotAfterDontShowToday() {
        val vm = registered()
        val title = "📢 আজকের নোটিশ"
        waitForText(title)
        rule.onNodeWithText("ঠিক আছে").performClick()
        // A plain dismiss only hides the notice until the next sync.
        rule.onNodeWithText(title).assertDoesNotExist()

        fun syncNow() {
            rule.onNodeWithText("Sync Now").performClick()
            awaitUntil { !vm.isSyncing }
        }
        syncNow()
        waitForText(title) // dismissed without the box: shown again
        // onNode fails unless exactly one toggleable node exists, the dialog's checkbox here.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("ঠিক আছে").performClick()
        syncNow()
        rule.onNodeWithText(title).assertDoesNotExist()
        // The sync finished and left its time on screen.
        assertTrue(rule.visibleTexts().any { it.startsWith("Synced at") })
    }

    @Test fun profileShowsDetailsAndLogoutReturnsToLogin() {
        registered()
        rule.onNodeWithText("প্রোফাইল").performClick()
        waitForText("User Profile")
        val texts = rule.visibleTexts()
        // 25 coins is the server's welcome bonus.
        assertTrue(texts.toString(), texts.containsAll(listOf("Rina Akter", phone, "🪙 25 Coins", "Joined", "Verify Mobile Number (OTP)")))
        assertTrue(texts.toString(), texts.any { it.startsWith("❌") }) // not verified yet

        rule.onNodeWithText("Logout Account").performClick()
        waitForText("লগইন করুন (Login)")
    }

    @Test fun forceUpdateShowsBothVersionsAndOpensTheLink() {
        // The update screen is there from launch because the watcher set app_version to 2 first,
        // while the app reports version 1.
        waitForText("New Version: 2")
        assertTrue(rule.visibleTexts().contains("Current Version: 1"))
        rule.onNodeWithText("Update Now (আপডেট করুন)").performClick()
        // Robolectric records the started intent instead of opening it, so its data can be
        // compared with the stub's link.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Uri.parse("https://downloads.example/multilink.apk"), intent.data)
    }
}
