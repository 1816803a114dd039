/*
 * Tests AppViewModel directly, without any UI, while the app points at an unreachable URL, so
 * every job runs its local path: accounts, the restored session, the verification gate,
 * withdrawals, bonus and task cooldowns, micro task review, admin edits and connectivity. Each
 * test builds view models on the shared Robolectric application, and the call extension turns a
 * callback-style job into a blocking call that returns the flag and the message. State a test
 * needs, such as a saved user, is written to the app's shared preferences before a new view model
 * reads it. The expected figures, like the demo user's 1450 coins, are the local data's starting
 * values.
 */
package com.example.viewmodel

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Color
import com.example.app
import com.example.awaitUntil
import com.example.data.UserAccount
import com.example.data.WithdrawMethodItem
import com.example.pointAppAt
import com.example.unreachableUrl
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's jobs while the backend can't be reached: the local rules and fallbacks. */
@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {

    /**
     * Runs before each test, so no call reaches a server.
     */
    @Before fun offline() = pointAppAt(unreachableUrl())

    /**
     * The action is a receiver lambda so that jobs can be called by their bare names. It blocks
     * until the callback has set the result.
     */
    private fun AppViewModel.call(action: AppViewModel.((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        action { ok, message -> result = ok to message }
        awaitUntil { result != null }
        return result!!
    }

    /**
     * A view model logged in as the demo account, with the login asserted to succeed.
     */
    private fun demoUser(): AppViewModel = AppViewModel(app()).apply { assertTrue(call { loginUser("01500000001", "123", it) }.first) }

    @Test fun registerAndLoginFallBackToLocalAccounts() {
        val vm = AppViewModel(app())
        val (ok, message) = vm.call { registerUser("Rina", "01911000001", "pw1", "01500000001", it) }
        assertTrue(message, ok)
        // Registering with a refer code starts the balance at the configured refer bonus.
        assertEquals(vm.adminConfig.defaultReferBonus, vm.currentUser!!.balance)
        assertEquals("01500000001", vm.currentUser!!.referredBy)

        vm.logoutUser()
        assertFalse(vm.isLoggedIn)
        // A wrong password is refused by the local accounts.
        assertFalse(vm.call { loginUser("01911000001", "wrong", it) }.first)
        assertTrue(vm.call { loginUser("01911000001", "pw1", it) }.first)
        assertEquals("Rina", vm.currentUser!!.name)
    }

    @Test fun registerChecksFieldsPhoneAndDevice() {
        val vm = AppViewModel(app())
        // A blank name gives exactly this refusal pair.
        assertEquals(false to "সবগুলো ঘর সঠিকভাবে পূরণ করুন!", vm.call { registerUser(" ", "01911000002", "pw", "", it) })
        val duplicate = vm.call { registerUser("Demo", "01500000001", "pw", "", it) }
        assertFalse(duplicate.first)
        assertTrue(duplicate.second.contains("ইতিমধ্যে নিবন্ধিত"))

        assertTrue(vm.call { registerUser("First", "01911000003", "pw", "", it) }.first)
        val second = vm.call { registerUser("Second", "01911000004", "pw", "", it) }
        assertFalse(second.first)
        // A second account from the same device is refused. The message includes the first
        // account's phone masked, starting with "0191***".
        assertTrue(second.second.contains("0191***"))
    }

    @Test fun sessionIsRestoredByANewViewModel() {
        val vm = AppViewModel(app())
        assertTrue(vm.call { registerUser("Kept", "01911000005", "pw", "", it) }.first)
        Snapshot.sendApplyNotifications() // what Compose does each frame: the saved users list follows
        // Polls the saved prefs until the new phone appears in users_db.
        awaitUntil { app().getSharedPreferences("mlv_app_prefs", Context.MODE_PRIVATE).getString("users_db", "")!!.contains("01911000005") }

        val next = AppViewModel(app())
        // A new view model restores the saved session by itself.
        awaitUntil { next.isLoggedIn }
        assertEquals("Kept", next.currentUser!!.name)

        next.logoutUser()
        // After logout, a fresh view model starts with no user.
        assertNull(AppViewModel(app()).currentUser)
    }

    @Test fun verificationGateStopsEarningAndWithdrawing() {
        val unverified = UserAccount(id = "U9", name = "New", phone = "01911000006", password = "pw", referCode = "01911000006", balance = 5000, isVerified = false)
        // An unverified user with 5000 coins is saved as both the users list and the saved phone,
        // so the next view model logs that user in.
        app().getSharedPreferences("mlv_app_prefs", Context.MODE_PRIVATE).edit()
            .putString("users_db", Gson().toJson(listOf(unverified))).putString("mlv_saved_phone", unverified.phone).commit()
        val vm = AppViewModel(app())
        assertTrue(vm.isVerificationRequired())
        for (result in listOf(
            vm.call { claimDailyBonus(it) },
            vm.call { completeTask(1, 60, it) },
            vm.call { requestWithdraw("MTH_BKASH", "01911000006", 1000, it) },
            vm.call { submitMicroTaskProof(2, "proof", "content://shot", onResult = it) }
        )) {
            // Each of the four jobs is refused with a message asking for verification.
            assertFalse(result.first)
            assertTrue(result.second, result.second.contains("ভেরিফাই"))
        }
        // None of the refused jobs touched the balance.
        assertEquals(5000, vm.currentUser!!.balance)
    }

    @Test fun withdrawChecksMinimumBalanceAndAccount() {
        val vm = demoUser()
        // 500 is below the minimum, 2000 is more than the 1450 balance, and "123" is rejected as
        // an account number. None of these changes the balance.
        assertTrue(vm.call { requestWithdraw("MTH_BKASH", "01500000001", 500, it) }.second.contains("নূন্যতম"))
        assertTrue(vm.call { requestWithdraw("MTH_BKASH", "01500000001", 2000, it) }.second.contains("পর্যাপ্ত ব্যালেন্স নেই"))
        assertTrue(vm.call { requestWithdraw("MTH_BKASH", "123", 1000, it) }.second.contains("অ্যাকাউন্ট নম্বর"))
        assertEquals(1450, vm.currentUser!!.balance)

        val (ok, message) = vm.call { requestWithdraw("MTH_BKASH", "01500000001", 1000, it) }
        assertTrue(message, ok)
        // 1000 coins become ৳10.00 at 100 coins to the taka, leaving 1450 − 1000 = 450.
        assertTrue(message.contains("৳10.00"))
        assertEquals(450, vm.currentUser!!.balance)
        assertTrue(vm.withdrawals.any { it.method == "bKash Personal" && it.amount == 1000 && it.status == "Pending" })
    }

    @Test fun dailyBonusAndTasksKeepTheirCooldowns() {
        val vm = demoUser()
        assertTrue(vm.call { claimDailyBonus(it) }.first)
        // The local bonus adds 10, taking 1450 to 1460.
        assertEquals(1460, vm.currentUser!!.balance)
        assertEquals(1, vm.currentUser!!.dailyStreak)
        assertFalse(vm.canClaimDailyBonus())
        assertFalse(vm.call { claimDailyBonus(it) }.first)
        // Close to the 86_400 seconds of a full day remain before the next claim.
        assertTrue(vm.getRemainingBonusSeconds() in 86_000..86_400)

        // 5 seconds is short of task 2's duration. 20 seconds is accepted and adds 15 coins,
        // taking 1460 to 1475.
        assertTrue(vm.call { completeTask(2, 5, it) }.second.contains("নির্ধারিত সময়"))
        assertTrue(vm.call { completeTask(2, 20, it) }.first)
        assertEquals(1475, vm.currentUser!!.balance)
        assertEquals(15, vm.currentUser!!.tasksCompleted)
        // Just after completion, more than 29 minutes of cooldown remain, so a repeat is refused.
        assertTrue(vm.getRemainingCooldownSeconds(2) > 29 * 60)
        assertTrue(vm.call { completeTask(2, 20, it) }.second.contains("মিনিট অপেক্ষা"))
        assertEquals("Task Reward", vm.transactions.first().type)
    }

    @Test fun microTaskProofIsCheckedAndReviewCreditsTheReward() {
        val vm = demoUser()
        assertTrue(vm.availableMicroTasks.none { it.id == 1 }) // the demo user's proof for task 1 is on file
        assertTrue(vm.call { submitMicroTaskProof(1, "again", "content://shot", onResult = it) }.second.contains("ইতিমধ্যে"))
        // An empty screenshot is refused.
        assertTrue(vm.call { submitMicroTaskProof(2, "name", "", onResult = it) }.second.contains("স্ক্রিনশট"))
        assertTrue(vm.call { submitMicroTaskProof(2, "name", "content://shot", onResult = it) }.first)
        val submission = vm.userMicroTaskSubmissions.first { it.taskId == 2 }
        assertEquals("Pending", submission.status)

        assertTrue(vm.call { reviewMicroTaskSubmission(submission.id, true, "", it) }.first)
        // Approval credits task 2's 100 coins: 1450 + 100.
        assertEquals(1450 + 100, vm.currentUser!!.balance)
        assertEquals("Approved", vm.microTaskSubmissions.first { it.id == submission.id }.status)
        assertEquals(1, vm.microTasks.first { it.id == 2 }.completedWorkers)

        assertTrue(vm.call { submitMicroTaskProof(3, "fb name", "content://shot", onResult = it) }.first)
        val rejected = vm.userMicroTaskSubmissions.first { it.taskId == 3 }
        assertTrue(vm.call { reviewMicroTaskSubmission(rejected.id, false, "blurry", it) }.first)
        assertEquals("blurry", vm.microTaskSubmissions.first { it.id == rejected.id }.adminNote)
        // Rejection stores the note and leaves the balance at 1550.
        assertEquals(1550, vm.currentUser!!.balance)
    }

    @Test fun adminEditsConfigUsersTasksNoticesAndMethods() {
        val vm = AppViewModel(app())
        assertFalse(vm.authenticateAdmin("01700000000", "nope"))
        assertTrue(vm.authenticateAdmin("01700000000", "admin"))
        assertTrue(vm.isAdminAuthenticated)

        vm.updateAdminConfig(vm.adminConfig.copy(dailyBonusAmount = 25, primaryColorHex = "#112233"))
        assertEquals(25, vm.adminConfig.dailyBonusAmount)
        // The hex string becomes a Color with full alpha.
        assertEquals(Color(0xFF112233), vm.primaryColor)

        vm.toggleBlockUser("USR102")
        vm.updateUserBalance("USR103", 777)
        assertTrue(vm.users.first { it.id == "USR102" }.isBlocked)
        assertEquals(777, vm.users.first { it.id == "USR103" }.balance)
        assertTrue(vm.topEarners.none { it.id == "USR102" }) // blocked users leave the local ranking

        vm.addNewTask("New Visit", 12, 20, "")
        val task = vm.tasks.last()
        // The new task takes id 6, and its empty URL is replaced with a default.
        assertEquals(6 to "https://en.m.wikipedia.org/wiki/Technology", task.id to task.url)
        vm.deleteTask(task.id)
        assertTrue(vm.tasks.none { it.id == 6 })

        vm.addNotice("Eid", "Closed on Friday")
        assertEquals("Eid", vm.notices.first().title)
        vm.deleteNotice(vm.notices.first().id)
        assertTrue(vm.notices.none { it.title == "Eid" })

        vm.toggleWithdrawMethodActive("MTH_BKASH")
        assertFalse(vm.withdrawMethods.first { it.id == "MTH_BKASH" }.isActive)
        vm.addOrUpdateWithdrawMethod(WithdrawMethodItem(id = "MTH_CARD", name = "Card"))
        vm.deleteWithdrawMethod("MTH_ROCKET")
        // The deleted method leaves the list, the added one goes last, and the order of the others
        // is kept.
        assertEquals(listOf("MTH_BKASH", "MTH_NAGAD", "MTH_RECHARGE", "MTH_UPAY", "MTH_USDT", "MTH_CARD"), vm.withdrawMethods.map { it.id })

        vm.approveWithdrawal("TXN904")
        assertEquals("Approved", vm.withdrawals.first { it.id == "TXN904" }.status)
        vm.closeAdmin()
        assertFalse(vm.isAdminAuthenticated)
    }

    @Test fun goingOfflineAndBackResyncs() {
        val vm = AppViewModel(app())
        awaitUntil { !vm.isSyncing }
        val cm = app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val shadow = shadowOf(cm)
        assertTrue(vm.isOnline.value)

        val network = cm.activeNetwork!!
        val connected = cm.activeNetworkInfo
        shadow.setActiveNetworkInfo(null)
        // Same offline simulation as the UI test: no active network, then each callback told of
        // the loss.
        shadow.networkCallbacks.forEach { it.onLost(network) }
        awaitUntil { !vm.isOnline.value }
        // The status text shown while the device is offline.
        assertEquals("🔴 Server Disconnected (Offline Mode)", vm.serverConnectionStatus)

        shadow.setActiveNetworkInfo(connected)
        shadow.networkCallbacks.forEach { it.onAvailable(network) }
        awaitUntil { vm.isOnline.value }
        // The resync that the return starts meets the unreachable backend again
        awaitUntil { vm.serverConnectionStatus == "🟡 Offline Mode (Local DB Active)" }
    }
}
