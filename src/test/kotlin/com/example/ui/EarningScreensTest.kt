/*
 * Exercises the user's earning screens in MainActivity under Robolectric against the backend: a
 * timed task, micro task proof with a picked screenshot, the daily bonus countdown and a
 * withdrawal. Each test first calls openAsVerifiedUser, which registers a fresh phone through the
 * view model, verifies it with the OTP the backend recorded, dismisses the popup notice and opens
 * a drawer item by swiping, so every screen is seen by a verified user. Checks wait on visible
 * text through waitFor. Outgoing intents are read back from the activity's Robolectric shadow
 * instead of opening other apps.
 */
package com.example.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import com.example.BackendRule
import com.example.MainActivity
import com.example.awaitUntil
import com.example.viewmodel.AppViewModel
import com.example.visibleTexts
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start task, micro task proof, daily bonus and withdraw, from MainActivity against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class EarningScreensTest {
    private val backendRule = BackendRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backendRule).around(rule)

    /** Set-up: a user registered and verified with the server's OTP, then [item] opened from the drawer. */
    private fun openAsVerifiedUser(phone: String, item: String) {
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        // Blocks until the callback fires, then asserts success with the message as the failure
        // text, so a refused set-up step stops the test and shows the reason.
        fun call(action: ((Boolean, String) -> Unit) -> Unit) {
            var answer: Pair<Boolean, String>? = null
            action { ok, msg -> answer = ok to msg }
            awaitUntil { answer != null }
            assertTrue(answer!!.second, answer!!.first)
        }
        awaitUntil { !vm.isSyncing } // the start's sync first, so the register's sync is the one awaited below
        call { vm.registerUser("User $phone", phone, "pw", "", it) }
        // Lets the sync that registering started finish before the OTP steps.
        awaitUntil { !vm.isSyncing }
        call { vm.requestSendOtp(phone, it) }
        call { vm.requestVerifyOtp(phone, backendRule.backend.otpFor(phone)!!, it) }
        awaitUntil { !vm.isSyncing }
        // Dismissed for the rest of the day, so it stays away for the rest of the test.
        vm.dismissPopupNotice(dontShowAgainToday = true)
        rule.waitForIdle()
        // A rightward swipe across the root opens the drawer.
        rule.onRoot().performTouchInput { swipeRight() }
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
    }

    private fun waitFor(text: String) {
        try {
            // Matches substrings and waits for up to 10 seconds, like the admin tests' helper.
            rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" not on screen: ${rule.visibleTexts()}", e)
        }
    }

    @Test fun startTaskClaimTooEarlyThenCreditedAfterItsDuration() {
        openAsVerifiedUser("01911000011", "Start Task")
        waitFor("Visit Tech News") // the server's tasks: 15 s, 10 coins
        // Claiming before the link is visited and the duration has passed is refused.
        rule.onAllNodesWithText("Claim Reward (ক্লেইম)")[0].performClick()
        waitFor("নির্ধারিত সময় অপেক্ষা করুন")

        rule.onAllNodesWithText("Visit Link (ভিজিট)")[0].performClick()
        // The shadow records the VIEW intent the button sent, which shows which link the task
        // opens.
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://en.m.wikipedia.org/wiki/Technology", opened.dataString)
        // Moves Robolectric's clock forward by the task's 15 seconds without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) // the elapsed-realtime clock
        rule.onAllNodesWithText("Claim Reward (ক্লেইম)")[0].performClick()
        waitFor("টাস্ক সম্পন্ন হয়েছে! 🪙 +10 কয়েন")
        // A 30-minute cooldown that has just started reads 29:xx.
        waitFor("Cooldown: 29:")
    }

    @Test fun microTaskProofNeedsItsScreenshotThenIsListedPending() {
        openAsVerifiedUser("01911000012", "Micro Tasks (মাইক্রো টাস্ক)")
        waitFor("Subscribe YouTube Channel") // the server's list, one screenshot asked
        rule.onAllNodesWithText("View & Submit (কাজ করুন)")[0].performClick()
        rule.onNodeWithText("আপনার YouTube চ্যানেলের নাম লিখুন").performTextInput("My Channel")
        rule.onNodeWithText("Submit Proof (জমা দিন)").performClick()
        // Submitting without a screenshot is refused even with the text field filled.
        waitFor("অন্তত 1টি স্ক্রিনশট প্রুফ নির্বাচন করুন!")

        rule.onNodeWithText("Select Screenshot 1 (স্ক্রিনশট)").performClick()
        // The picker's intent is captured instead of launched, so the test can answer it.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        // Delivers a made-up image Uri as the picker's result, on the UI thread where activity
        // results are handled.
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/shot1.png")))
        }
        waitFor("📎 content://media/shot1.png")
        rule.onNodeWithText("Submit Proof (জমা দিন)").performClick()
        waitFor("প্রুফ সফলভাবে জমা হয়েছে! অ্যাডমিন ভেরিফাই করে") // the server's answer

        rule.onNodeWithText("My Submissions").performClick()
        waitFor("Subscribe YouTube Channel")
        val texts = rule.visibleTexts()
        // In the visible text order, the submission's status comes right after its title.
        assertEquals("Pending", texts[texts.indexOf("Subscribe YouTube Channel") + 1])
    }

    @Test fun dailyBonusClaimThenLiveCountdownAndSecondClaimRefused() {
        openAsVerifiedUser("01911000013", "Daily Bonus")
        waitFor("🪙 12 Coins") // the server's daily_bonus
        rule.onNodeWithText("Claim Bonus (ক্লেইম করুন)").performClick()
        waitFor("Daily bonus +12 coins")
        waitFor("🔥 Streak: 1 দিন")
        // Matches an HH:MM:SS countdown.
        val countdown = Regex("\\d\\d:\\d\\d:\\d\\d")
        val first = rule.visibleTexts().single { countdown.matches(it) }
        // Just after the claim, a 24-hour countdown reads 24:00:00 or 23:59:xx.
        assertTrue(first, first.startsWith("23:59") || first == "24:00:00")
        // The sleep lets more than a second of real time pass, and advanceTimeBy moves the Compose
        // frame clock forward by one second, so the countdown text must change.
        Thread.sleep(1100)
        rule.mainClock.advanceTimeBy(1000)
        assertNotEquals(first, rule.visibleTexts().single { countdown.matches(it) })

        rule.onNodeWithText("Claim Bonus (ক্লেইম করুন)").performClick()
        // A second claim on the same day is refused, and the streak stays at 1.
        waitFor("Daily bonus already claimed")
        waitFor("🔥 Streak: 1 দিন")
    }

    @Test fun withdrawBelowMinimumRefusedThenAcceptedListedAndBalanceLowered() {
        openAsVerifiedUser("01911000014", "Withdraw (টাকা উত্তোলন)")
        waitFor("Mobile Recharge") // the server's methods; the welcome bonus is 25 coins
        waitFor("ব্যালেন্স: 🪙 25 Coins")
        rule.onNodeWithText("Mobile Recharge").performClick()
        rule.onNodeWithText("রিচার্জ মোবাইল নম্বর").performTextInput("01911000014")
        rule.onNodeWithText("কয়েন পরিমাণ (Coins)").performTextInput("10")
        // 10 coins show as ৳0.10, which is 100 coins to the taka.
        waitFor("আপনি পাবেন: ৳0.10")
        rule.onNodeWithText("Withdraw Request (উত্তোলন করুন)").performClick()
        // 10 coins is below this method's minimum of 20.
        waitFor("Mobile Recharge এর জন্য নূন্যতম উত্তোলন 20 Coins!")

        // The field is found by the "10" it now holds and cleared before retyping.
        rule.onNodeWithText("10").performTextClearance()
        rule.onNodeWithText("কয়েন পরিমাণ (Coins)").performTextInput("20")
        rule.onNodeWithText("Withdraw Request (উত্তোলন করুন)").performClick()
        waitFor("✅ উত্তোলন সফল! 20 কয়েন (৳0.20)")
        // 25 − 20 leaves 5 coins.
        waitFor("ব্যালেন্স: 🪙 5 Coins")
        rule.onNode(hasScrollAction() and !hasAnyDescendant(hasText("Switch Account"))).performScrollToNode(hasText("Mobile Recharge • 01911000014"))
        val texts = rule.visibleTexts()
        val row = texts.indexOf("Mobile Recharge • 01911000014")
        // In the history row, the amount line follows the method line, and the status comes next.
        assertTrue(texts[row + 1], texts[row + 1].startsWith("🪙 20 Coins •"))
        assertEquals("Pending", texts[row + 2])
    }
}
