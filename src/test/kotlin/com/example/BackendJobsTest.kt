/*
 * Drives each server-backed job of AppViewModel against a StubBackend started fresh for every
 * test, with the app's saved backend URL pointed at it before any view model is built. Helpers
 * build view models on separate simulated devices, register and verify them, and turn each
 * onResult callback into a returned pair by pumping the main looper through awaitUntil. When a
 * test must show that a request leaves the main thread, result routes ApiClient.baseUrl through a
 * HeldBackend. The HeldBackend holds the connection back, checks that no answer arrived before
 * release, then restores the backend URL. tearDown closes every hold before stopping the backend.
 */
package com.example

import android.content.Context
import android.provider.Settings
import com.example.data.api.ApiClient
import com.example.stubs.backend.StubBackend
import com.example.viewmodel.AppViewModel
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job's server path through the view model, against the backend stand-in started on a free port. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    /**
     * Replaced in each setUp, so no test sees accounts, OTPs or settings left by another.
     */
    private lateinit var backend: StubBackend
    /**
     * Every HeldBackend that result opens is kept here so tearDown can close it and end its accept
     * loop.
     */
    private val holds = mutableListOf<HeldBackend>()

    @Before fun setUp() {
        backend = StubBackend.start()
        // Saved before any AppViewModel exists, so the first one built starts pointed at this
        // backend.
        pointAppAt(backend.url)
    }

    @After fun tearDown() {
        // Closing a hold's ServerSocket makes its blocked accept throw, which ends that hold's
        // loop before the backend goes away.
        holds.forEach { it.close() }
        backend.stop()
    }

    /** The view model as the app creates it, on a new device with its own id, after its first sync. */
    private fun appOn(device: String): AppViewModel {
        // SecurityManager.getDeviceId returns ANDROID_ID whenever it is non-empty, so this string
        // becomes the device id the server binds an account to.
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, device)
        // Clearing the prefs drops everything an earlier view model saved, including
        // custom_backend_url, which is why the URL is saved again right after.
        app().getSharedPreferences("mlv_app_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        pointAppAt(backend.url)
        // Returns only once isSyncing is false, so later calls don't race the start-up sync.
        return AppViewModel(app()).also { vm -> awaitUntil { !vm.isSyncing } }
    }

    /** Syncs with the server and waits for the sync and the activity list it asks for. */
    private fun AppViewModel.synced() = apply {
        syncWithBackend()
        // The activity list is awaited too, because tests read recentActivities right after this
        // returns.
        awaitUntil { !isSyncing && !isFetchingRecentActivity }
    }

    /**
     * Runs a call that answers through onResult and waits for the answer; [offMain]: its request must not block the main
     * thread, so the call returns while the server's answer is held back, and only then is the request let through.
     */
    private fun result(offMain: Boolean = false, call: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        // Set from the callback and polled by awaitUntil, which idles the main looper on this same
        // test thread.
        var answer: Pair<Boolean, String>? = null
        // With offMain the client talks to a HeldBackend, so no server reply can arrive until
        // release or the hold's 5 s limit.
        val hold = if (offMain) HeldBackend(backend.url).also { holds += it; ApiClient.baseUrl = it.url } else null
        call { ok, message -> answer = ok to message }
        // A call that ran its request on this thread would only return after the hold's 5 s wait,
        // with the answer already set.
        assertFalse("the request blocked the main thread", offMain && answer != null)
        hold?.release()
        awaitUntil { answer != null }
        // Later calls go straight to the backend again; the hold stays open until tearDown.
        if (hold != null) ApiClient.baseUrl = backend.url
        return answer!!
    }

    /**
     * The device id DEV-phone gives each phone its own device, and offMain makes every
     * registration also check that it leaves the main thread.
     */
    private fun registered(phone: String, referCode: String = ""): AppViewModel = appOn("DEV-$phone").also { vm ->
        assertTrue(result(offMain = true) { vm.registerUser("User $phone", phone, "pw", referCode, it) }.first)
        // Waits out any sync still running after registration before the caller reads currentUser.
        awaitUntil { !vm.isSyncing }
    }

    /** Registered and verified with the code the server made. */
    private fun verified(phone: String, referCode: String = ""): AppViewModel = registered(phone, referCode).also { vm ->
        assertTrue(result { vm.requestSendOtp(phone, it) }.first)
        // otpFor reads the code the stub generated; the non-null assertion fails if no OTP was
        // sent for this phone.
        assertTrue(result { vm.requestVerifyOtp(phone, backend.otpFor(phone)!!, it) }.first)
    }

    @Test fun registerOncePerDeviceVerifyByOtpAndLogIn() {
        val vm = registered("01911000001")
        // 25 is the stub's welcome bonus.
        assertEquals(25, vm.currentUser!!.balance) // welcome bonus from the server's settings
        assertFalse(vm.currentUser!!.isVerified)
        // The app forgot its device binding (reinstalled): the server still knows the device
        app().getSharedPreferences("mlv_app_prefs", Context.MODE_PRIVATE).edit().remove("mlv_registered_device_bound").commit()
        val second = result { vm.registerUser("Other", "01911000002", "pw", "", it) }
        assertFalse(second.first)
        assertTrue(second.second, second.second.contains("device"))

        assertTrue(result { vm.requestResendOtp("01911000001", it) }.first)
        val code = backend.otpFor("01911000001")!!
        // Picks a code that differs from the real one, whichever one the stub produced.
        val wrong = if (code == "123456") "654321" else "123456"
        assertEquals(false to "Wrong OTP code", result { vm.requestVerifyOtp("01911000001", wrong, it) })
        assertTrue(result { vm.requestVerifyOtp("01911000001", code, it) }.first)

        vm.logoutUser()
        assertEquals(false to "Wrong password", result { vm.loginUser("01911000001", "nope", it) })
        // The success message ends with the user's name; offMain also checks that login leaves the
        // main thread.
        assertTrue(result(offMain = true) { vm.loginUser("01911000001", "pw", it) }.second.endsWith("User 01911000001।"))
        assertTrue(vm.currentUser!!.isVerified) // read back from the server
        assertEquals(25, vm.currentUser!!.balance)
    }

    @Test fun syncFillsSettingsTasksMethodsAndNotices() {
        // Changed before registration, so the first sync carries version 2; the other expected
        // values are the stub's defaults.
        backend.settings["app_version"] = 2
        val vm = registered("01911000003")
        assertEquals(2, vm.adminConfig.appVersion)
        assertEquals(12, vm.adminConfig.dailyBonusAmount)
        assertEquals("#1565C0", vm.adminConfig.primaryColorHex)
        assertEquals(listOf("Visit Tech News", "Read Online Article", "Browse Shop Page"), vm.tasks.map { it.title })
        assertEquals(listOf("bKash Personal", "Nagad Personal", "Mobile Recharge"), vm.withdrawMethods.map { it.name })
        assertEquals(listOf("Payment Update", "New Micro Tasks"), vm.notices.map { it.title })
    }

    @Test fun completeTaskAndClaimDailyBonus() {
        val vm = verified("01911000004")
        val task = vm.tasks.first { it.title == "Read Online Article" } // 15 coins, 20 s
        // 10 s is under the task's 20 s duration and is refused; 20 is accepted; repeating 20 at
        // once hits the cooldown.
        assertFalse(result { vm.completeTask(task.id, 10, it) }.first)
        assertTrue(result { vm.completeTask(task.id, 20, it) }.first)
        assertFalse(result { vm.completeTask(task.id, 20, it) }.first) // cooldown
        assertEquals(true to "🎉 Daily bonus +12 coins (streak: 1 days)", result { vm.claimDailyBonus(it) })
        val again = result { vm.claimDailyBonus(it) }
        assertFalse(again.first)
        // The remaining wait is just under a day, so the pattern accepts an hour field of 23 or
        // 24.
        assertTrue(again.second, again.second.matches(Regex("Daily bonus already claimed. Next bonus in 2[34]:\\d\\d:\\d\\d")))

        vm.synced() // the server's account, history and cooldowns replace the local ones
        // Welcome 25 + task 15 + bonus 12 = 52, now read back from the server.
        assertEquals(25 + 15 + 12, vm.currentUser!!.balance)
        assertEquals(1, vm.currentUser!!.dailyStreak)
        assertTrue(vm.currentUser!!.createdAt.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"))) // the server's join time
        // Newest first, so the bonus claimed last heads the list.
        assertEquals(listOf("Daily Bonus", "Task Reward", "Welcome Bonus"), vm.transactions.map { it.type })
        // A few seconds may pass between completion and this check, hence a range rather than one
        // value.
        assertTrue(vm.tasks.first { it.id == task.id }.remainingCooldownSeconds in 1790..1800)
    }

    @Test fun withdrawDebitsTheServerBalance() {
        val vm = verified("01911000005")
        // 30 exceeds the 25-coin balance and is refused; 20 to another number is accepted.
        assertFalse(result { vm.requestWithdraw("Mobile Recharge", "01911000005", 30, it) }.first)
        assertTrue(result { vm.requestWithdraw("Mobile Recharge", "01934555666", 20, it) }.first)

        vm.synced()
        // 25 minus the 20 withdrawn leaves 5.
        assertEquals(5, vm.currentUser!!.balance)
        assertEquals(listOf(Triple(20, "Mobile Recharge", "01934555666")), vm.withdrawals.map { Triple(it.amount, it.method, it.accountNumber) })
        // The payout is the newest activity and counts as a debit.
        assertFalse(vm.recentActivities.first().isCredit)
        assertEquals("💸 Mobile Recharge Payout", vm.recentActivities.first().title)
    }

    @Test fun feedbackIsSubmittedThenListed() {
        val vm = registered("01911000006")
        // A subject of one space counts as blank and is refused.
        assertFalse(result { vm.submitFeedback("Complaint", " ", "Late", it) }.first)
        assertTrue(result { vm.submitFeedback("Complaint", "Withdraw late", "Still pending", it) }.first)
        vm.fetchUserFeedbacks()
        // Waits until the list's first id starts with FBDK, as the server's entries do, before
        // comparing.
        awaitUntil { vm.userFeedbacks.firstOrNull()?.id?.startsWith("FBDK") == true }
        assertEquals(listOf("Withdraw late" to "Still pending"), vm.userFeedbacks.map { it.subject to it.message })
    }

    @Test fun microTaskProofApprovedByAdminCreditsTheReward() {
        val user = verified("01911000007")
        user.fetchMicroTasks()
        awaitUntil { user.microTasks.any { it.title == "Subscribe YouTube Channel" } }
        val task = user.microTasks.first { it.title == "Subscribe YouTube Channel" } // 35 coins
        val sent = result { user.submitMicroTaskProof(task.id, "MyChannel", "content://shot1", onResult = it) }
        // submitMicroTaskProofToServer reports true on both of its paths; only its Success path
        // sends this text, so matching it shows the server accepted the proof.
        assertTrue(sent.second, sent.second.contains("অ্যাডমিন ভেরিফাই করে"))

        // A separate device signs in with the stub's admin account; appOn gives it fresh prefs, so
        // the user's session stays on the user's device.
        val admin = appOn("DEV-ADMIN")
        assertTrue(result { admin.loginUser("01700000000", "admin", it) }.first)
        admin.fetchAdminMicroTaskSubmissions("Pending")
        // Only an all-digit id is taken as the server's row for this proof.
        awaitUntil { admin.microTaskSubmissions.any { it.textProof == "MyChannel" && it.id.all(Char::isDigit) } }
        val sub = admin.microTaskSubmissions.first { it.textProof == "MyChannel" && it.id.all(Char::isDigit) }
        // A third device loads the pending list before the review, so it can later be shown to
        // drop the item.
        val otherAdmin = appOn("DEV-ADMIN-2")
        otherAdmin.fetchAdminMicroTaskSubmissions("Pending")
        awaitUntil { otherAdmin.microTaskSubmissions.any { it.id == sub.id } }
        assertTrue(result { admin.reviewMicroTaskSubmission(sub.id, true, "Looks good", it) }.first)

        // The history is fetched again on every poll, so the review only shows up here once a
        // fetch returns it.
        awaitUntil { user.fetchUserMicroTaskHistory(); user.userMicroTaskSubmissions.singleOrNull()?.status == "Approved" }
        otherAdmin.fetchAdminMicroTaskSubmissions("Pending") // approved on the server by the other device: no longer pending here
        awaitUntil { otherAdmin.microTaskSubmissions.none { it.id == sub.id } }
        assertEquals("Looks good", user.userMicroTaskSubmissions.single().adminNote)
        user.synced()
        // 25 welcome coins plus the 35-coin reward.
        assertEquals(25 + 35, user.currentUser!!.balance)
        assertEquals("Approved Proof", user.recentActivities.first().category)
    }

    @Test fun theServersRefusalsStandOverASecondDevicesLocalState() {
        val first = verified("01911000010")
        val second = appOn("DEV-01911000010-B")
        // The second device holds no local account, so this refusal comes from the server, which
        // already has the phone.
        assertFalse(result { second.registerUser("Again", "01911000010", "pw", "", it) }.first) // taken on the server
        assertFalse(second.isLoggedIn)
        assertTrue(result { second.loginUser("01911000010", "pw", it) }.first)
        awaitUntil { !second.isSyncing }
        first.fetchMicroTasks()
        second.fetchMicroTasks()
        awaitUntil { first.microTasks.any { it.title == "Subscribe YouTube Channel" } && second.microTasks.any { it.title == "Subscribe YouTube Channel" } }
        val microTask = first.microTasks.first { it.title == "Subscribe YouTube Channel" }
        val task = first.tasks.first()

        // The first device spends the coins and takes what the second device still holds as due
        assertTrue(result { first.requestWithdraw("Mobile Recharge", "01934555666", 20, it) }.first)
        // The server balance is 5 after the first withdrawal, while the second device still shows
        // 25; the server's refusal wins.
        assertFalse(result { second.requestWithdraw("Mobile Recharge", "01934555666", 20, it) }.first)
        assertTrue(result { first.completeTask(task.id, task.durationSeconds, it) }.first)
        // Refused by the cooldown the first device started a moment ago.
        assertFalse(result { second.completeTask(task.id, task.durationSeconds, it) }.first)
        assertTrue(result { first.claimDailyBonus(it) }.first)
        assertFalse(result { second.claimDailyBonus(it) }.first)
        assertTrue(result { first.submitMicroTaskProof(microTask.id, "Mine", "content://shot1", onResult = it) }.first)
        assertFalse(result { second.submitMicroTaskProof(microTask.id, "Mine", "content://shot1", onResult = it) }.first)
        // Every refusal left the second device's balance and submission list untouched.
        assertEquals(25, second.currentUser!!.balance)
        assertEquals(emptyList<Any>(), second.userMicroTaskSubmissions)
    }

    @Test fun referrerEarnsCommissionAndTopEarnersRankByBalance() {
        val referrer = verified("01911000008")
        val referee = verified("01911000009", referCode = "01911000008")
        // Completes every task in order; only the third answer carries the commission text, since
        // three tasks are needed.
        val answers = referee.tasks.map { t -> result { referee.completeTask(t.id, t.durationSeconds, it) }.second }
        assertEquals(listOf(false, false, true), answers.map { it.contains("রেফারেল কমিশন") }) // 3 tasks needed

        referrer.fetchReferrals()
        awaitUntil { referrer.referralsList.value.singleOrNull()?.isRewarded == true }
        // The single referral's reward as the server reports it, which also makes up the
        // referrer's 25 + 40 below.
        assertEquals(40, referrer.totalLevelEarnings.value)
        assertEquals(3, referrer.referralsList.value.single().tasksCompleted)

        referrer.fetchTopEarners()
        awaitUntil { !referrer.isFetchingLeaderboard }
        // The admin (5000 coins) is left out; 25 + 10 + 15 + 20 for the referee, 25 + 40 for the referrer
        assertEquals(listOf("01911000009" to 70, "01911000008" to 65), referrer.topEarners.map { it.rawPhone to it.balance })
        // Public listings show the first four and last three digits with the middle masked.
        assertEquals("0191***009", referrer.topEarners.first().phone)
    }
}

/** A socket in front of the backend that holds each connection until [release] (or 5 s at most), then passes it on. */
private class HeldBackend(backendUrl: String) : AutoCloseable {
    /**
     * Port 0 takes any free loopback port; up to 50 connections can queue while waiting to be
     * accepted.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * One count shared by all connections: after release, held and later connections pass at once.
     */
    private val released = CountDownLatch(1)
    /**
     * Same form as the backend URL, so it can stand in for ApiClient.baseUrl.
     */
    val url = "http://127.0.0.1:${server.localPort}/api.php"

    init {
        // Only the port is taken from the URL; the connection always goes to loopback.
        val backendPort = URI(backendUrl).port
        thread(isDaemon = true) {
            while (true) {
                // close() makes accept throw, which breaks the loop.
                val app = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) {
                    // Goes on after release or after 5 s, whichever comes first, so a missing
                    // release can't hang a test; the await's result is ignored.
                    released.await(5, TimeUnit.SECONDS)
                    runCatching {
                        // A helper thread pumps the request while this thread copies the reply
                        // back; use closes the backend socket once the reply ends.
                        Socket(InetAddress.getLoopbackAddress(), backendPort).use { backend ->
                            thread(isDaemon = true) { runCatching { app.getInputStream().copyTo(backend.getOutputStream()) } }
                            backend.getInputStream().copyTo(app.getOutputStream())
                        }
                    }
                    // Closing the app's socket also stops the helper copy if it is still reading.
                    app.close()
                }
            }
        }
    }

    fun release() = released.countDown()

    override fun close() = server.close()
}
