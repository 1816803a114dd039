/*
 * Holds the app's screen state for an Android app where users earn coins from timed link tasks,
 * proof-checked micro-tasks, daily bonuses and referrals, then ask for payouts, while an admin
 * side edits tasks, notices, payout methods, users and submissions. Each list lives in a Compose
 * snapshot state behind a read-only getter, so screens recompose when an action replaces the list.
 * At creation the init block restores the saved session, loads settings and per-user data through
 * ApiClient, and syncs again whenever the network comes back. Earning and payout actions check
 * login and isVerificationRequired first, change local state, then launch a viewModelScope
 * coroutine for the server call and report back through an (ok, message) callback. Users and
 * micro-task submissions are saved as JSON in SharedPreferences on every change.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminConfig
import com.example.data.FeedbackItem
import com.example.data.MicroTaskItem
import com.example.data.MicroTaskSubmissionItem
import com.example.data.NoticeItem
import com.example.data.RecentActivityItem
import com.example.data.ReferredUserItem
import com.example.data.TaskItem
import com.example.data.TopEarnerItem
import com.example.data.TransactionItem
import com.example.data.UserAccount
import com.example.data.WithdrawMethodItem
import com.example.data.WithdrawalItem
import com.example.data.api.ApiClient
import com.example.data.api.ApiResult
import com.example.data.api.fetchRecentActivities
import com.example.data.api.fetchReferrals
import com.example.data.api.fetchSettings
import com.example.data.api.fetchTasks
import com.example.data.api.fetchTopEarners
import com.example.data.api.fetchTransactions
import com.example.util.NetworkMonitor
import com.example.util.SecurityManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch


/**
 * Extends AndroidViewModel so it gets the Application and outlives configuration changes. Every
 * coroutine launched here runs in viewModelScope and is cancelled when the ViewModel is cleared,
 * which also ends the network and save collectors started in init.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Reads the application context on each access instead of a screen's context, so prefs,
     * NetworkMonitor and SecurityManager hold nothing tied to one screen's lifetime.
     */
    private val context: Context
        get() = getApplication<Application>().applicationContext

    // --- Preferences and Network ---
    internal val prefs: SharedPreferences = context.getSharedPreferences("mlv_app_prefs", Context.MODE_PRIVATE)
    
    /**
     * Created once. Its isCurrentlyConnected seeds _isOnline below, and its isOnlineFlow is
     * collected in init to react to connectivity changes.
     */
    val networkMonitor = NetworkMonitor(context)

    // Reactive Online status Flow
    internal val _isOnline = MutableStateFlow(networkMonitor.isCurrentlyConnected())
    /**
     * Read-only view for screens. Only the collector in init writes _isOnline here, though
     * internal visibility lets other files in the module write it too.
     */
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    // --- Fraud Detection / Device Verification ---
    // Security info
    val deviceId: String = SecurityManager.getDeviceId(context)

    /**
     * Both flags are set once in init from SecurityManager and are not checked again later. The
     * private setters keep screens from overriding them.
     */
    var isRootDetected by mutableStateOf(false)
        private set
    var isEmulatorDetected by mutableStateOf(false)
        private set

    // --- General App State ---
    // ==========================================
    // STATE VARIABLES (Reactive Compose states)
    // ==========================================
    // State variables
    // App state
    // Registered users
    internal val _users = mutableStateOf<List<UserAccount>>(loadList("users_db", object : TypeToken<List<UserAccount>>() {}, getDefaultUsers()))
    /**
     * The state above is filled by loadList from the "users_db" preference, or from
     * getDefaultUsers on a first start. This only works because prefs is declared earlier:
     * property initializers run top to bottom, so moving prefs below this line would make loadList
     * read it before it exists.
     */
    val users: List<UserAccount> get() = _users.value

    // Currently logged-in user
    internal val _currentUser = mutableStateOf<UserAccount?>(null)
    /**
     * This is a separate copy, not a live link into users. Code that changes the signed-in
     * account's balance, task count or verified flag updates both this copy and the users list, as
     * adjustUserBalance and reviewMicroTaskSubmission do.
     */
    val currentUser: UserAccount? get() = _currentUser.value
    /**
     * Public var, so the auth helpers and screens can set it directly. restoreUserSession,
     * logoutUser and logout also set it.
     */
    var isLoggedIn by mutableStateOf(false)
    /**
     * Set to true by authenticateAdmin or verifyAdminPassword and back to false only by
     * closeAdmin. A failed admin login leaves it unchanged.
     */
    var isAdminAuthenticated by mutableStateOf(false)

    /**
     * Starts from AdminConfig's defaults. A successful settings fetch in syncWithBackend or a call
     * to updateAdminConfig replaces it. Its fields drive the OTP requirement, daily bonus, task
     * cooldown, referral rules and fallback minimum withdrawal.
     */
    internal val _adminConfig = mutableStateOf(AdminConfig())
    val adminConfig: AdminConfig get() = _adminConfig.value

    // --- Theme Customization ---
    /**
     * Used until another colour is set.
     * The top byte of the literal is alpha, so 0xFF makes this colour fully opaque.
     */
    private val _primaryColor = mutableStateOf(Color(0xFFFF6F00))
    /**
     * Changes only when a hex string from the config parses. A bad value leaves the previous
     * colour in place.
     */
    val primaryColor: Color get() = _primaryColor.value

    // --- Connectivity and Sync Indicators ---
    // Connection status for UI
    // Domain state
    var serverConnectionStatus by mutableStateOf("🟢 Server Ready (backend.example)")
    /**
     * True while a syncWithBackend coroutine is running. The finally block resets it whether the
     * sync succeeds or throws.
     */
    var isSyncing by mutableStateOf(false)
    /**
     * Stays null until the first connectivity change or finished sync. A successful sync sets it
     * to a "Synced at" time stamp.
     */
    var lastSyncMessage by mutableStateOf<String?>(null)

    // --- Admin Popup Notice ---
    // Forced popup push alert notice
    // Dynamic Popup Notice Features
    var showPopupNoticeDialog by mutableStateOf(false)
    /**
     * These three texts are built-in defaults. syncWithBackend overwrites all three from the
     * fetched admin config whenever the settings call succeeds, whether or not the popup is
     * enabled.
     */
    var popupNoticeTitle by mutableStateOf("📢 বিশেষ ঘোষণা ও নিয়মাবলী")
    var popupNoticeMessage by mutableStateOf("১। টাস্ক লিংকে ঢুকে অবশ্যই ১৫ সেকেন্ড সময় নিয়ে স্ক্রল করুন।\n২। প্রতিদিন একবার ২৪ ঘণ্টা পর পর ডেইলি বোনাস ক্লেইম করুন।\n৩। রেফারেল বোনাস পেতে হলে রেফারকৃত বন্ধুকে অবশ্যই ১০টি টাস্ক সম্পন্ন করতে হবে।\n৪। একটি ডিভাইসে ১টির বেশি একাউন্ট তৈরি করা সম্পূর্ণ নিষিদ্ধ।")
    var popupNoticeButton by mutableStateOf("ঠিক আছে, কাজ শুরু করুন")

    // --- Runtime Managed Collections ---
    // Live field collections
    private val _tasks = mutableStateOf(
        listOf(
            TaskItem(1, "Tech News & Updates Visit", 10, "https://en.m.wikipedia.org/wiki/Technology", 15, 30),
            TaskItem(2, "Online Article Reading Task", 15, "https://en.m.wikipedia.org/wiki/Digital_media", 20, 30),
            TaskItem(3, "Browse Shopping Store Page", 20, "https://en.m.wikipedia.org/wiki/E-commerce", 25, 30),
            TaskItem(4, "Daily Link Click Task", 10, "https://en.m.wikipedia.org/wiki/World_Wide_Web", 15, 30),
            TaskItem(5, "Watch Advertiser Offer Page", 25, "https://en.m.wikipedia.org/wiki/Online_advertising", 30, 30)
        )
    )

    /**
     * The five built-in link tasks are shown until a non-empty list comes from the server.
     * addOrEditTask and deleteTask change this list locally.
     */
    val tasks: List<TaskItem> get() = _tasks.value

    /**
     * Seed history entries. The date field is free text, either words such as "Today" or formatted
     * dates, and recentActivities sorts on that text.
     */
    internal val _transactions = mutableStateOf(
        listOf(
            TransactionItem("TXN901", "01500000001", "Task Reward", 15, "Today", "Success"),
            TransactionItem("TXN902", "01500000001", "Referral Bonus", 50, "Yesterday", "Success"),
            TransactionItem("TXN903", "01500000001", "Daily Bonus", 10, "2026-08-21", "Success"),
            TransactionItem("TXN904", "01500000001", "Withdraw", 50, "Today", "Pending", "bKash Personal", "01500000001"),
            TransactionItem("TXN905", "01711223344", "Withdraw", 200, "2026-08-22", "Approved", "Nagad Personal", "01711223344")
        )
    )

    val transactions: List<TransactionItem> get() = _transactions.value

    /**
     * Built again on every read, not stored. Entries whose type starts with "Withdraw" in any case
     * are kept, so both "Withdraw" and "Withdraw Request" count. An empty payment method becomes a
     * fixed default method name, and an empty account number becomes the user's phone.
     */
    val withdrawals: List<WithdrawalItem> get() = _transactions.value.filter { it.type.startsWith("Withdraw", ignoreCase = true) }.map {
        WithdrawalItem(
            id = it.id,
            userPhone = it.userPhone,
            method = it.paymentMethod.ifEmpty { "bKash Personal" },
            accountNumber = it.accountNumber.ifEmpty { it.userPhone },
            amount = it.amount,
            status = it.status,
            date = it.date
        )
    }

    /**
     * The built-in notices stay until syncWithBackend gets a non-empty notice list. addNotice puts
     * new ones in front and deleteNotice removes by id.
     */
    private val _notices = mutableStateOf(
        listOf(
            NoticeItem(1, "সতর্কবার্তা ও নিয়মাবলী", "লিংক টাস্কে ঢুকে সম্পূর্ণ সময় অপেক্ষা করুন ও পেজে স্ক্রল করুন। ফেক ক্লিক করলে একাউন্ট সাসপেন্ড হতে পারে।", "2026-08-23"),
            NoticeItem(2, "উত্তোলন সংক্রান্ত নোটিশ", "উত্তোলন রিকোয়েস্ট দেওয়ার ২৪ ঘণ্টার মধ্যে আপনার নগদ/বিকাশ/রকেটে টাকা পৌঁছে যাবে।", "2026-08-22"),
            NoticeItem(3, "রেফার বোনাস অফার", "বন্ধুদের ইনভাইট করলেই পাচ্ছেন ৫০ কয়েন ইনস্ট্যান্ট রেফারেল কমিশন (বন্ধু ১০টি টাস্ক শেষ করলে)!", "2026-08-20")
        )
    )

    val notices: List<NoticeItem> get() = _notices.value

    /**
     * Each method converts coins to money as coins / coinRate × takaAmount, which requestWithdraw
     * formats to two decimals. So coinRate 100 with takaAmount 1.0 means 100 coins give 1.00 of
     * the currency, and the last built-in method's 5000 and 0.5 means 5000 coins give 0.50.
     * minCoins is checked before that conversion.
     */
    private val _withdrawMethods = mutableStateOf(
        listOf(
            WithdrawMethodItem(
                id = "MTH_BKASH",
                name = "bKash Personal",
                minCoins = 1000,
                coinRate = 100,
                takaAmount = 1.0,
                currencySymbol = "৳",
                accountHint = "বিকাশ পার্সোনাল নম্বর (১১ ডিজিট)",
                instruction = "বিকাশ পার্সোনাল নম্বরে দ্রুত ক্যাশ-ইন / সেন্ড মানি পাঠানো হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_NAGAD",
                name = "Nagad Personal",
                minCoins = 1000,
                coinRate = 100,
                takaAmount = 1.0,
                currencySymbol = "৳",
                accountHint = "নগদ পার্সোনাল নম্বর (১১ ডিজিট)",
                instruction = "নগদ পার্সোনাল নম্বরে ১-২৪ ঘণ্টার মধ্যে টাকা পাঠানো হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_RECHARGE",
                name = "Mobile Recharge",
                minCoins = 500,
                coinRate = 100,
                takaAmount = 1.0,
                currencySymbol = "৳",
                accountHint = "রিচার্জ মোবাইল নম্বর (GP/BL/Robi/Airtel/Teletalk)",
                instruction = "সকল মোবাইল অপারেটরে অটো ফ্লেক্সিলোড / রিচার্জ সম্পন্ন হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_ROCKET",
                name = "Rocket",
                minCoins = 1000,
                coinRate = 100,
                takaAmount = 1.0,
                currencySymbol = "৳",
                accountHint = "রকেট ১২ ডিজিটের অ্যাকাউন্ট নম্বর",
                instruction = "রকেট ডাচ-বাংলা মোবাইল ব্যাংকিংয়ে টাকা পাঠানো হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_UPAY",
                name = "Upay",
                minCoins = 1000,
                coinRate = 100,
                takaAmount = 1.0,
                currencySymbol = "৳",
                accountHint = "উপায় অ্যাকাউন্ট নম্বর (১১ ডিজিট)",
                instruction = "উপায় ওয়ালেটে টাকা পাঠানো হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_USDT",
                name = "Binance USDT (TRC20)",
                minCoins = 5000,
                coinRate = 5000,
                takaAmount = 0.5,
                currencySymbol = "$",
                accountHint = "Binance Pay ID / USDT TRC20 Address",
                instruction = "Binance Pay ID বা TRC20 ওয়ালেটে সরাসরি ইউএসডিটি পাঠানো হবে।"
            )
        )
    )

    /**
     * Replaced by a non-empty server list in syncWithBackend. The admin add, delete and toggle
     * helpers edit it locally.
     */
    val withdrawMethods: List<WithdrawMethodItem> get() = _withdrawMethods.value

    /**
     * This exact state object is also exposed as _referralsList further down. syncWithBackend
     * writes it under this name and fetchReferrals writes it under the other, and screens see both
     * writes.
     */
    private val _referredUsers = mutableStateOf<List<ReferredUserItem>>(emptyList())
    // User Feedback / Complaints
    private val _userFeedbacks = mutableStateOf<List<FeedbackItem>>(emptyList())
    /**
     * Filled by fetchUserFeedbacks and grown at the front by submitFeedback after the server
     * accepts a report.
     */
    val userFeedbacks: List<FeedbackItem> get() = _userFeedbacks.value
    /**
     * Each flag is raised before its ApiClient call and lowered right after the call returns, so
     * it covers only the request itself.
     */
    var isSubmittingFeedback by mutableStateOf(false)
    var isFetchingFeedbacks by mutableStateOf(false)

    // --- OTP Verification State ---
    // OTP Status flags
    var isSendingOtp by mutableStateOf(false)
    /**
     * Set around the verifyOtp call in requestVerifyOtp. The cooldown below counts down from 60 in
     * startOtpCooldown after each successful send or resend.
     */
    var isVerifyingOtp by mutableStateOf(false)
    var otpCooldownSeconds by mutableStateOf(0L)

    // --- OTP LOGIC CHECK ---
    fun isVerificationRequired(): Boolean {
        // Returns true only when the config turns OTP on, someone is logged in, that account's
        // role is not "ADMIN", and it is not yet verified. With no user it returns false, so the
        // earning actions check for login before calling this.
        val cfg = _adminConfig.value
        if (!cfg.otpVerificationEnabled) return false
        val user = _currentUser.value ?: return false
        if (user.role == "ADMIN") return false
        return !user.isVerified
    }

    // --- Micro-Task States ---
    // Micro-Tasks State
    // Micro Tasks Marketplace
    private val _microTasks = mutableStateOf(
        listOf(
            MicroTaskItem(
                id = 1,
                title = "YouTube Channel Subscribe & Like Video",
                category = "YouTube",
                reward = 60,
                totalWorkers = 1,
                textProofPrompt = "আপনার YouTube ইউজারনেম এবং সাবস্ক্রাইব করা জিমেইল লিখুন",
                description = "১. লিংকে ক্লিক করে আমাদের ইউটিউব চ্যানেলে যান।\n২. লেটেস্ট ভিডিওটি অন্তত ১ মিনিট দেখে একটি লাইক দিন।\n৩. চ্যানেলটি সাবস্ক্রাইব করুন এবং বেল আইকন অন করুন।\n৪. সাবস্ক্রাইব করা অবস্থার ১টি স্পষ্ট স্ক্রিনশট ও আপনার চ্যানেল নাম জমা দিন।",
                imageUrl = "https://images.unsplash.com/photo-1611162617474-5b21e879e113?w=600",
                taskLink = "https://youtube.com"
            ),
            MicroTaskItem(
                id = 2,
                title = "App 5-Star Review & Positive Comment",
                category = "App Review",
                reward = 100,
                totalWorkers = 2,
                textProofPrompt = "প্লে-স্টোরের রিভিউতে দেওয়া আপনার নাম লিখুন",
                description = "১. প্লে-স্টোর লিংকে প্রবেশ করে অ্যাপটি ইনস্টল করুন।\n২. ৫ স্টার রেটিং দিন ও সুন্দর ২টি বাক্য পজিটিভ রিভিউ লিখুন।\n৩. প্রথম স্ক্রিনশট: ৫ স্টার রেটিং দেওয়ার মুহূর্ত।\n৪. দ্বিতীয় স্ক্রিনশট: আপনার পোস্ট করা রিভিউ পেজ।",
                imageUrl = "https://images.unsplash.com/photo-1551288049-bebda4e38f71?w=600",
                taskLink = "https://play.google.com"
            ),
            MicroTaskItem(
                id = 3,
                title = "Facebook Official Page Like & Share",
                category = "Facebook",
                reward = 40,
                totalWorkers = 1,
                textProofPrompt = "আপনার ফেসবুক প্রোফাইল নাম লিখুন",
                description = "১. ফেসবুক পেজ লিংকে যান এবং Like & Follow বাটনে ক্লিক করুন।\n২. পিন পোস্টটি পাবলিক শেয়ার করুন।\n৩. পেজ লাইক দেওয়ার ১টি স্ক্রিনশট এবং ফেসবুক নাম জমা দিন।",
                imageUrl = "https://images.unsplash.com/photo-1562577309-4932fdd64cd1?w=600",
                taskLink = "https://facebook.com"
            ),
            MicroTaskItem(
                id = 4,
                title = "Join Official Telegram Community Group",
                category = "Telegram",
                reward = 50,
                totalWorkers = 1,
                textProofPrompt = "আপনার টেলিগ্রাম ইউজারনেম (@username) লিখুন",
                description = "১. টেলিগ্রাম চ্যানেলে জয়েন করুন।\n২. অন্তত ১ দিন গ্রুপে একটিভ থাকুন।\n৩. জয়েন করার স্ক্রিনশট দিন।",
                imageUrl = "https://images.unsplash.com/photo-1577563908411-5077b6dc7624?w=600",
                taskLink = "https://t.me"
            )
        )
    )

    /**
     * The four built-in micro-tasks are used until fetchMicroTasks gets a non-empty server list.
     * The admin helpers below edit this list locally.
     */
    val microTasks: List<MicroTaskItem> get() = _microTasks.value

    // Micro task verification queue
    internal val _microTaskSubmissions = mutableStateOf<List<MicroTaskSubmissionItem>>(loadList("micro_task_submissions_db", object : TypeToken<List<MicroTaskSubmissionItem>>() {}, listOf(
            MicroTaskSubmissionItem(
            id = "SUB_8801",
            taskId = 1,
            taskTitle = "YouTube Channel Subscribe & Like Video",
            taskReward = 60,
            userPhone = "01500000001",
            userName = "Demo User",
            textProof = "YT Name: DemoChannel, Gmail: demo.user@mail.example",
            screenshot1 = "https://images.unsplash.com/photo-1611162617474-5b21e879e113?w=600",
            status = "Approved",
            adminNote = "সঠিক স্ক্রিনশট ও সাবস্ক্রিপশন ভেরিফাইড হয়েছে। +৬০ কয়েন যুক্ত করা হয়েছে।",
            submittedAt = "2026-08-23 10:15 AM",
            reviewedAt = "2026-08-23 10:45 AM"
        )
    )))
    /**
     * Loaded from "micro_task_submissions_db", or one approved demo entry on a first start. The
     * init block saves it back on every change.
     */
    val microTaskSubmissions: List<MicroTaskSubmissionItem> get() = _microTaskSubmissions.value

    /**
     * With no one logged in, every active task is listed and the worker limit is ignored. For a
     * user, a task is also hidden once completedWorkers reaches totalWorkers, or once that user
     * has any submission for it, whatever its status. For example, a task with totalWorkers 1
     * disappears after its first approval raises completedWorkers to 1.
     */
    val availableMicroTasks: List<MicroTaskItem> get() {
        val user = currentUser
        if (user == null || user.phone == null) {
            return _microTasks.value.filter { it.isActive }
        }
        val submitted = _microTaskSubmissions.value.filter { it.userPhone == user.phone }.map { it.taskId }.toSet()
        return _microTasks.value.filter {
            it.isActive && 
            it.completedWorkers < it.totalWorkers && 
            !submitted.contains(it.id)
        }
    }

    /**
     * The user's submissions in list order, newest first when they were added by
     * submitMicroTaskProof. Empty when no one is logged in.
     */
    val userMicroTaskSubmissions: List<MicroTaskSubmissionItem> get() {
        val user = currentUser
        if (user == null || user.phone == null) {
            return emptyList()
        }
        return _microTaskSubmissions.value.filter { it.userPhone == user.phone }
    }

    /**
     * Starts with no entries, so a lookup by key returns null until something is stored.
     */
    // Tracking local task-specific cooldown progress
    internal val _taskCooldowns = mutableStateOf<Map<String, Long>>(emptyMap())
    /**
     * Keys take the form "<phone>_<taskId>" and values are completion times in milliseconds, as
     * getRemainingCooldownSeconds reads them.
     */
    val taskCooldowns: Map<String, Long> get() = _taskCooldowns.value

    // --- Community/Leaderboard Members ---
    // --- Recent Activity & Leaderboard Flows ---
    // Dynamic Live Recent Activity Feed
    private val _recentActivities = mutableStateOf<List<RecentActivityItem>>(emptyList())
    /**
     * A non-empty server feed wins. Otherwise the list is built from transactions and approved
     * submissions, limited to the current user's phone, or covering everyone when no one is logged
     * in because myPhone is then empty.
     */
    val recentActivities: List<RecentActivityItem> get() {
        if (_recentActivities.value.isNotEmpty()) return _recentActivities.value
        // Fall back to building the list from local transactions and approved micro-task submissions
        val list = mutableListOf<RecentActivityItem>()
        val myPhone = currentUser?.phone ?: ""
        _transactions.value.filter { myPhone.isEmpty() || it.userPhone == myPhone }.forEach { txn ->
            val isWithdrawal = txn.type.startsWith("Withdraw", ignoreCase = true)
            // For example, "Referral Bonus" and "Daily Bonus" map to "Bonus Reward", and "Task
            // Reward" or "Micro Task: …" map to "Task Completion". Withdrawals are checked first,
            // so a withdraw type containing "Bonus" still counts as a payout.
            val t = if (isWithdrawal) "Successful Payout" else if (txn.type.contains("Bonus", ignoreCase = true)) "Bonus Reward" else "Task Completion"
            val d = if (isWithdrawal) "💸 ${txn.paymentMethod.ifEmpty { "Wallet" }} Payout" else "🪙 ${txn.type}"
            // Withdrawals show the account, or the phone when the account is empty, together with
            // their status. Every other entry gets one fixed credit line.
            val s = if (isWithdrawal) {
                val acc = txn.accountNumber.ifEmpty { txn.userPhone }
                "Account: $acc (${txn.status})"
            } else {
                "Coin Reward Credited"
            }
            // isCredit is the opposite of the withdraw check, so the screen can tell coins in from
            // coins out without parsing the type.
            list.add(
                RecentActivityItem(
                    id = txn.id,
                    category = t,
                    title = d,
                    description = s,
                    amount = txn.amount,
                    status = txn.status,
                    date = txn.date,
                    isCredit = !isWithdrawal
                )
            )
        }
        
        // Also merge filtered approved micro-task submissions
        _microTaskSubmissions.value.filter { 
            (myPhone.isEmpty() || it.userPhone == myPhone) && it.status == "Approved" 
        }.forEach { sub ->
            list.add(
                RecentActivityItem(
                    id = sub.id,
                    category = "Approved Proof",
                    title = "✅ ${sub.taskTitle}",
                    description = if (sub.adminNote.isNotEmpty()) "নোট: ${sub.adminNote}" else "মাইক্রো টাস্কের প্রুফ অনুমোদিত হয়েছে",
                    amount = sub.taskReward,
                    status = "Approved",
                    date = sub.submittedAt,
                    isCredit = true
                )
            )
        }
        // The dates are compared as plain text, not parsed. Descending order puts "Yesterday"
        // before "Today", and both before any entry that starts with a digit.
        return list.sortedByDescending { it.date }
    }
    /**
     * Raised and lowered by fetchRecentActivities around its request, including when the request
     * fails.
     */
    var isFetchingRecentActivity by mutableStateOf(false)

    // Dynamic Leaderboard
    private val _topEarners = mutableStateOf<List<TopEarnerItem>>(emptyList())
    /**
     * The server leaderboard wins when non-empty. The local fallback drops blocked and "ADMIN"
     * accounts, sorts by balance from high to low and keeps at most ten.
     */
    val topEarners: List<TopEarnerItem> get() {
        if (_topEarners.value.isNotEmpty()) return _topEarners.value
        // Local leaderboard fallback: top 10 earners by balance
        return _users.value.filter { !it.isBlocked && it.role != "ADMIN" }
            .sortedByDescending { it.balance }
            .take(10)
            .mapIndexed { index, user ->
                // Mask phone numbers for privacy
                val maskedName = if (user.phone.length >= 10) {
                    // Keeps the first four and last three characters, so an 11-digit "01234567890"
                    // shows as "0123***890". Phones shorter than ten characters are shown in full.
                    user.phone.take(4) + "***" + user.phone.takeLast(3)
                } else {
                    user.phone
                }
                // Labels follow the zero-based index after sorting, so the highest balance gets
                // the first label and positions four to ten share the last one.
                val rankLabel = when (index) {
                    0 -> "👑 Champion"
                    1 -> "🥈 Elite"
                    2 -> "🥉 Pro"
                    else -> "⭐ Top Earner"
                }
                // In this fallback, totalEarned is the current balance and totalWithdrawn is 0,
                // because no withdrawal sum is computed here. rawPhone keeps the unmasked number
                // next to the masked one.
                TopEarnerItem(
                    rank = index + 1,
                    id = user.id,
                    name = user.name,
                    phone = maskedName,
                    rawPhone = user.phone,
                    balance = user.balance,
                    totalEarned = user.balance,
                    totalWithdrawn = 0,
                    tasksCompleted = user.tasksCompleted,
                    approvedMicroTasks = _microTaskSubmissions.value.count { it.userPhone == user.phone && it.status == "Approved" },
                    badge = rankLabel
                )
            }
    }
    /**
     * Raised and lowered by fetchTopEarners around its request.
     */
    var isFetchingLeaderboard by mutableStateOf(false)

    // --- Referrals and Level Earnings ---
    // Referral tree state
    internal val _referralsList = _referredUsers
    /**
     * Both names refer to the same State as _referredUsers, so writes through either name reach
     * this view.
     */
    val referralsList: State<List<ReferredUserItem>> = _referralsList
    /**
     * The referral earnings total. It holds a sum of "Referral Bonus" amounts in fetchReferrals,
     * or the server's figure in syncWithBackend.
     */
    internal val _totalLevelEarnings = mutableStateOf(0)
    val totalLevelEarnings: State<Int> = _totalLevelEarnings
    /**
     * Also a guard: fetchReferrals returns at once while it is true, so only one referral fetch
     * runs at a time.
     */
    internal val _isFetchingReferrals = mutableStateOf(false)
    val isFetchingReferrals: State<Boolean> = _isFetchingReferrals

    /**
     * The order matters. The saved backend URL must be set before any request. restoreUserSession
     * runs before syncWithBackend so that, when the account is found locally, the sync already has
     * a phone for its per-user steps.
     */
    init {
        // The backend URL saved by setPhpBackendUrl is read back before the first request.
        prefs.getString("custom_backend_url", null)?.let { ApiClient.baseUrl = it }
        // Users and micro-task submissions are saved whenever they change, so loadList finds
        // them at the next start.
        viewModelScope.launch { snapshotFlow { _users.value }.collect { saveList("users_db", it) } }
        // snapshotFlow also emits the current value when collection starts, so each list is
        // written once at start-up too. It skips a value that equals the previous one, so
        // re-assigning an equal list does not write again.
        viewModelScope.launch { snapshotFlow { _microTaskSubmissions.value }.collect { saveList("micro_task_submissions_db", it) } }

        // Both checks run once at start-up. Their results only feed the two flags.
        isRootDetected = SecurityManager.isRooted()
        isEmulatorDetected = SecurityManager.isEmulator()

        // Start real-time connection status listening
        viewModelScope.launch {
            // Resyncs only on a change from offline to online. Repeated "online" emissions do
            // nothing, and the initial value from isCurrentlyConnected means start-up while online
            // relies on the sync at the end of init instead.
            networkMonitor.isOnlineFlow().collect { online ->
                val currentValue = _isOnline.value
                _isOnline.value = online
                if (online && !currentValue) {
                    serverConnectionStatus = "🟢 Server Connected"
                    lastSyncMessage = "ইন্টারনেট ফিরে এসেছে! ব্যাকএন্ড সিঙ্ক্রোনাইজ শুরু হচ্ছে..."
                    // Reloads settings and data, but for the user already in memory. The session
                    // restore just below runs separately and may finish after this sync.
                    syncWithBackend()
                    // restoreUserSession(phone) suspends, so it runs in its own coroutine and the
                    // network collector can keep handling later changes.
                    savedSessionPhone()?.let { phone ->
                        viewModelScope.launch {
                            restoreUserSession(phone)
                        }
                    }
                } else if (!online) {
                    // Runs on every offline emission, not only on a change, so the status text
                    // stays in its offline form.
                    serverConnectionStatus = "🔴 Server Disconnected (Offline Mode)"
                    lastSyncMessage = "ইন্টারনেট সংযোগ নেই। ক্যাশ থেকে ডাটা দেখানো হচ্ছে।"
                }
            }
        }

        // Runs after the network collector has been started. The plain restore can log in at once
        // from local data before the first sync.
        restoreUserSession()
        // Uses whatever currentUser the restore just set. If the restore had to go to the server,
        // this sync skips the per-user steps and the restore runs another sync later.
        syncWithBackend()
    }

    /**
     * Takes one of three paths. With no saved phone the state becomes logged out. With an account
     * in the local list, login happens at once and needs no network. Otherwise a coroutine
     * restores the account from the server, or waits for it to appear locally.
     */
    private fun restoreUserSession() {
        val savedPhone = prefs.getString("mlv_saved_phone", null)
        prefs.getString("mlv_saved_password", null)
        if (savedPhone.isNullOrEmpty()) {
            _currentUser.value = null
            isLoggedIn = false
            return
        }
        // The match is on phone only. The saved password is not compared here.
        val user = _users.value.find { it.phone == savedPhone }
        if (user != null) {
            _currentUser.value = user
            isLoggedIn = true
            return
        }
        // Saved account not in the loaded user list yet: wait until it shows up
        viewModelScope.launch {
            // The server profile comes first; without it, the local account is awaited.
            restoreUserSession(savedPhone)
            // A second sync is needed here because the one started at the end of init ran before
            // currentUser had a phone.
            if (isLoggedIn) {
                // The start's sync ran before the user was known; the user's data follows now.
                syncWithBackend()
                return@launch
            }
            // first() suspends until some write to users adds an account with this phone, or until
            // the ViewModel is cleared. Then the login completes from that entry.
            val loaded = snapshotFlow { _users.value.find { it.phone == savedPhone } }.filterNotNull().first()
            _currentUser.value = loaded
            isLoggedIn = true
        }
    }

    /**
     * apply() writes in the background. restoreUserSession and savedSessionPhone later read the
     * same "mlv_saved_phone" key.
     */
    internal fun saveUserSession(phone: String, pass: String) {
        prefs.edit().putString("mlv_saved_phone", phone).putString("mlv_saved_password", pass).apply()
    }

    /**
     * Removes both keys that saveUserSession writes, so the next start's restoreUserSession finds
     * no session.
     */
    private fun clearUserSession() {
        prefs.edit().remove("mlv_saved_phone").remove("mlv_saved_password").apply()
    }

    // ---------------- DATA SYNC WITH BACKEND ----------------

    // Reload all data from server
    fun syncWithBackend(onComplete: ((Boolean) -> Unit)? = null) {
        // Runs the steps one after another in a single coroutine. A failed result keeps that
        // step's local data and moves on, while a thrown exception skips every later step and
        // reports false.
        viewModelScope.launch {
            isSyncing = true
            try {
                // 1. Fetch Settings & Notices
                val settingsResult = ApiClient.fetchSettings()
                // A non-Success settings result only changes the status text. Per-user data is
                // still fetched below.
                if (settingsResult is ApiResult.Success) {
                    val (fetchedAdmin, fetchedNotices) = settingsResult.data
                    _adminConfig.value = fetchedAdmin
                    popupNoticeTitle = fetchedAdmin.popupNoticeTitle
                    popupNoticeMessage = fetchedAdmin.popupNoticeMessage
                    popupNoticeButton = fetchedAdmin.popupNoticeButton
                    // Only ever shows the popup. If it is already open it stays open, and a
                    // dismissal stored with today's date keeps it closed.
                    if (fetchedAdmin.popupNoticeEnabled && !hasDismissedPopupToday()) {
                        showPopupNoticeDialog = true
                    }
                    try {
                        // parseColor throws for text it cannot read as a colour. The empty catch
                        // keeps the previous colour and lets the sync go on.
                        _primaryColor.value = Color(android.graphics.Color.parseColor(fetchedAdmin.primaryColorHex))
                    } catch (e: Exception) {}
                    // An empty notice list from the server keeps the local notices instead of
                    // clearing them.
                    if (fetchedNotices.isNotEmpty()) {
                        _notices.value = fetchedNotices
                    }
                    serverConnectionStatus = "🟢 Server Connected (sync.host.example)"
                } else {
                    serverConnectionStatus = "🟡 Offline Mode (Local DB Active)"
                }

                // 2. Fetch user stats & profile
                val phone = currentUser?.phone
                // Per-user data is only fetched when a phone number is known
                if (!phone.isNullOrEmpty()) {
                    // phone was read before this call, so every later step uses the same number
                    // even if the fetched profile differs. Only _currentUser is replaced, and the
                    // matching entry in users keeps its old values.
                    val userResult = ApiClient.fetchUserProfile(phone)
                    if (userResult is ApiResult.Success) {
                        _currentUser.value = userResult.data
                    }

                    // 3. Fetch Tasks
                    val tasksResult = ApiClient.fetchTasks(phone)
                    // An empty or failed task list keeps the current tasks.
                    if (tasksResult is ApiResult.Success && tasksResult.data.isNotEmpty()) {
                        _tasks.value = tasksResult.data
                    }

                    // 4. Fetch Transactions
                    val txnsResult = ApiClient.fetchTransactions(phone)
                    if (txnsResult is ApiResult.Success && txnsResult.data.isNotEmpty()) {
                        // A non-empty server list replaces every local entry, including seeded
                        // ones and those added by reviews or referral credits.
                        _transactions.value = txnsResult.data
                    } else {
                        // No transactions returned: rebuild withdraw entries from the withdrawal history
                        val withResult = ApiClient.fetchWithdrawals(phone)
                        // Only reached when transactions fail or come back empty. Server
                        // withdrawals become "Withdraw Request" entries placed in front of the
                        // local non-withdraw entries, and local withdraw entries are dropped. So
                        // the five seed entries keep their three non-withdraw items and lose their
                        // two withdrawals.
                        if (withResult is ApiResult.Success && withResult.data.isNotEmpty()) {
                            val mappedTxns = withResult.data.map {
                                TransactionItem(it.id, it.userPhone, "Withdraw Request", it.amount, it.date, it.status, it.method, it.accountNumber)
                            }
                            val localTxns = _transactions.value.filter { !it.type.startsWith("Withdraw", ignoreCase = true) }
                            _transactions.value = mappedTxns + localTxns
                        }
                    }

                    // 5. Fetch Referrals & Level earnings
                    val referralsResult = ApiClient.fetchReferrals(phone)
                    // The pair carries the earnings total first and the referred-user list second.
                    if (referralsResult is ApiResult.Success) {
                        _referredUsers.value = referralsResult.data.second
                        _totalLevelEarnings.value = referralsResult.data.first
                    }
                }

                // 6. Fetch Payout Methods
                val methodsResult = ApiClient.fetchWithdrawMethods()
                // An empty list keeps the local methods, so payouts never lose every option
                // because of an empty response.
                if (methodsResult is ApiResult.Success && methodsResult.data.isNotEmpty()) {
                    _withdrawMethods.value = methodsResult.data
                }

                // Fetch leaderboard & recent activity
                fetchTopEarners()
                // fetchTopEarners and fetchRecentActivities are this class's methods and each
                // launches its own coroutine. The sync does not wait for them, so onComplete(true)
                // can fire before they finish.
                if (!phone.isNullOrEmpty()) {
                    fetchRecentActivities(phone)
                }

                // A 12-hour clock with seconds and an AM/PM marker in the device locale, such as
                // "Synced at 03:07:09 PM".
                lastSyncMessage = "Synced at " + SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(Date())
                onComplete?.invoke(true)
            } catch (e: Exception) {
                // An exception with no message shows the text "null" after the colon.
                serverConnectionStatus = "🔴 Connection Error: ${e.message}"
                onComplete?.invoke(false)
            } finally {
                // Runs on success and on error alike, so the spinner cannot stay on after an
                // exception.
                isSyncing = false
            }
        }
    }

    // ==========================================
    // COMMUNITY LEADERBOARD ACTIONS
    // ==========================================

    fun fetchTopEarners(onComplete: (() -> Unit)? = null) {
        // Asks for ten entries. An empty or failed answer keeps the current list, so the
        // topEarners getter can still build its local fallback. onComplete runs in finally for
        // every outcome.
        viewModelScope.launch {
            isFetchingLeaderboard = true
            try {
                val response = ApiClient.fetchTopEarners(10)
                if (response is ApiResult.Success && response.data.isNotEmpty()) {
                    _topEarners.value = response.data
                }
            } catch (e: Exception) {
                // A failed fetch keeps the current list
            } finally {
                isFetchingLeaderboard = false
                onComplete?.invoke()
            }
        }
    }

    /**
     * Default arguments are evaluated at each call, so the current user's phone is read then.
     * Passing null explicitly falls back to it too. With no phone the method returns before
     * launching, and onComplete is never called.
     */
    fun fetchRecentActivities(phone: String? = currentUser?.phone, onComplete: (() -> Unit)? = null) {
        val targetPhone = phone ?: currentUser?.phone ?: return
        viewModelScope.launch {
            isFetchingRecentActivity = true
            try {
                // Asks for at most 30 entries. An empty answer keeps the current feed, which lets
                // the getter build its local fallback.
                val response = ApiClient.fetchRecentActivities(targetPhone, 30)
                if (response is ApiResult.Success && response.data.isNotEmpty()) {
                    _recentActivities.value = response.data
                }
            } catch (e: Exception) {
                // A failed fetch keeps the current list
            } finally {
                isFetchingRecentActivity = false
                onComplete?.invoke()
            }
        }
    }

    // Pop-up notice controls
    private fun hasDismissedPopupToday(): Boolean {
        // Compares formatted day strings in the device's time zone. A dismissal stored on any
        // earlier day does not match, so the popup can appear again. The empty default never
        // matches a real date.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val lastDismissDate = prefs.getString("mlv_popup_dismiss_date", "")
        return lastDismissDate == today
    }

    /**
     * Always closes the dialog. The day is stored only on request, and hasDismissedPopupToday
     * reads it during the next sync.
     */
    fun dismissPopupNotice(dontShowAgainToday: Boolean = false) {
        showPopupNoticeDialog = false
        if (dontShowAgainToday) {
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            prefs.edit().putString("mlv_popup_dismiss_date", today).apply()
        }
    }

    // ================= AUTHENTICATION FUNCTIONS =================

    fun registerUser(name: String, phone: String, pass: String, referCode: String, onResult: (Boolean, String) -> Unit) {
        // Name and phone are trimmed but the password is not, so a password made only of spaces
        // passes the empty check.
        val cleanPhone = phone.trim()
        val cleanName = name.trim()

        if (cleanName.isEmpty() || cleanPhone.isEmpty() || pass.isEmpty()) {
            onResult(false, "সবগুলো ঘর সঠিকভাবে পূরণ করুন!")
            return
        }
        
        // Reads the device id and phone bound by an earlier registration on this device. Both stay
        // null until some code stores them.
        val boundDeviceId = prefs.getString("mlv_registered_device_bound", null)
        val registeredPhone = prefs.getString("mlv_registered_phone_bound", null)

        // Refuses when this device is bound to a different phone, or to a null phone. The message
        // shows only the first four characters of the bound number.
        if (boundDeviceId != null && boundDeviceId == deviceId && registeredPhone != cleanPhone) {
            onResult(false, "⚠️ এই মোবাইল ডিভাইস দিয়ে ইতিমধ্যে একটি অ্যাকাউন্ট (Phone: ${registeredPhone?.take(4)}***) খোলা রয়েছে! একটি ফোনে সর্বোচ্চ ১টি অ্যাকাউন্ট তৈরি করা যাবে।")
            return
        }

        // Check if phone already exists
        if (_users.value.any { it.phone == cleanPhone }) {
            onResult(false, "এই মোবাইল নম্বরটি ইতিমধ্যে নিবন্ধিত! দয়া করে লগইন করুন।")
            return
        }

        // The remaining work, performRegistration, runs in a coroutine, and onResult is passed on
        // to it.
        viewModelScope.launch {
            performRegistration(cleanName, cleanPhone, pass, referCode, onResult)
        }
    }

    fun loginUser(phone: String, pass: String, onResult: (Boolean, String) -> Unit) {
        // Only the phone is trimmed. The password is passed exactly as typed.
        val cleanPhone = phone.trim()
        if (cleanPhone.isEmpty() || pass.isEmpty()) {
            onResult(false, "মোবাইল নম্বর ও পাসওয়ার্ড প্রদান করুন!")
            return
        }

        viewModelScope.launch {
            performLogin(cleanPhone, pass, onResult)
        }
    }

    /**
     * Clears the in-memory login and the saved phone and password, so the next start stays logged
     * out.
     */
    fun logoutUser() {
        _currentUser.value = null
        isLoggedIn = false
        clearUserSession()
    }

    // ================= TASK & BONUS FUNCTIONAL SYSTEM =================

    /**
     * Checks whether the daily bonus can be claimed now.
     */
    fun canClaimDailyBonus(): Boolean {
        // Times are Unix seconds. With a last claim at t, a call at t + 86399 returns false and
        // one at t + 86400 returns true. A zero timestamp, or no user, counts as never claimed.
        val lastTs = currentUser?.lastBonusTimestamp ?: 0L
        if (lastTs == 0L) return true
        
        val nowSec = System.currentTimeMillis() / 1000L
        val secondsInADay = 24 * 60 * 60
        
        return (nowSec - lastTs) >= secondsInADay
    }

    /**
     * Calculates live remaining seconds until 24 hours cooldown expires for daily bonus.
     */
    fun getRemainingBonusSeconds(): Long {
        // For example, a claim 3600 seconds ago leaves 86400 − 3600 = 82800 seconds. It returns 0
        // when there is no user, no earlier claim, or a full day has passed.
        val user = currentUser ?: return 0L
        val lastTs = user.lastBonusTimestamp
        if (lastTs == 0L) return 0L
        
        val nowSec = System.currentTimeMillis() / 1000L
        val secondsInADay = 24 * 60 * 60
        val diff = nowSec - lastTs
        
        return if (diff < secondsInADay) (secondsInADay - diff) else 0L
    }

    fun claimDailyBonus(onResult: (Boolean, String) -> Unit) {
        val user = currentUser
        if (user == null) {
            onResult(false, "প্রথমে একাউন্টে লগইন করুন!")
            return
        }
        if (isVerificationRequired()) {
            onResult(false, "⚠️ আপনার মোবাইল নম্বর ভেরিফাই করা নেই! কাজ করার আগে ওটিপি দিয়ে নম্বর ভেরিফাই করুন।")
            return
        }

        // The amount is read before launching, so a config change while the request runs does not
        // change this claim.
        val bonusAmount = _adminConfig.value.dailyBonusAmount

        viewModelScope.launch {
            // The claim itself runs in runClaimDailyBonus with the user captured above, and
            // onResult is passed on.
            runClaimDailyBonus(user, bonusAmount, onResult)
        }
    }

    /**
     * Calculates live remaining seconds until the configured task cooldown has cleared for a card.
     */
    fun getRemainingCooldownSeconds(taskId: Int): Long {
        val user = currentUser ?: return 0L
        // Uses the same "<phone>_<taskId>" key format as taskCooldowns, for example
        // "01234567890_3". No stored entry means the task is not cooling down.
        val cooldownKey = "${user.phone}_$taskId"
        val lastCompletedTs = _taskCooldowns.value[cooldownKey] ?: return 0L

        // The cooldown in milliseconds. For example, 5 minutes gives 5 × 60 ×
        // 1000 = 300000.
        val cooldownMillis = _adminConfig.value.taskCooldownMinutes * 60 * 1000L
        // The length comes from the global config, not from the task's own cooldownMinutes.
        // Elapsed time is measured in milliseconds.
        val nowMs = System.currentTimeMillis()
        val diff = nowMs - lastCompletedTs

        // Integer division rounds down. For example, completing 120000 ms ago with a 5-minute
        // cooldown gives (300000 − 120000) / 1000 = 180 seconds, and less than one second left
        // reports 0.
        return if (diff < cooldownMillis) {
            (cooldownMillis - diff) / 1000L
        } else {
            0L
        }
    }

    fun completeTask(taskId: Int, timeSpentSeconds: Int, onResult: (Boolean, String) -> Unit) {
        // The local val shadows the property, so the coroutine below uses this captured account
        // even if the login changes meanwhile.
        val currentUser = this.currentUser ?: run {
            onResult(false, "প্রথমে একাউন্টে লগইন করুন!")
            return
        }
        if (isVerificationRequired()) {
            onResult(false, "⚠️ আপনার মোবাইল নম্বর ভেরিফাই করা নেই! কাজ করার আগে ওটিপি দিয়ে নম্বর ভেরিফাই করুন।")
            return
        }
        val task = _tasks.value.find { it.id == taskId } ?: run {
            onResult(false, "টাস্ক খুঁজে পাওয়া যায়নি!")
            return
        }

        // Allows two seconds of slack. A 15-second task accepts 13 seconds or more, and anything
        // below is refused.
        if (timeSpentSeconds < task.durationSeconds - 2) {
            onResult(false, "⚠️ টাস্কটি সম্পন্ন করার জন্য নির্ধারিত সময় অপেক্ষা করুন!")
            return
        }

        val cooldownRemain = getRemainingCooldownSeconds(taskId)
        if (cooldownRemain > 0) {
            // Whole minutes rounded down. 90 seconds left shows 1 minute, and under 60 seconds
            // shows 0 while still refusing.
            val remainingMins = cooldownRemain / 60
            onResult(false, "দয়া করে এই টাস্কটি করার আগে $remainingMins মিনিট অপেক্ষা করুন।")
            return
        }

        // The reward is read from the task before launching, so later edits to the task do not
        // change this payout.
        val rewardAmount = task.reward

        viewModelScope.launch {
            try {
                // runCompleteTask gets the captured user, the time spent and the reward. An
                // exception it throws becomes a generic failure message through onResult.
                runCompleteTask(currentUser, taskId, timeSpentSeconds, rewardAmount, onResult)
            } catch (e: Exception) {
                onResult(false, "❌ সিস্টেম সমস্যার জন্য কয়েন যুক্ত করা যায়নি, আবার চেষ্টা করুন।")
            }
        }
    }

    // Credits the referrer once the referee has done the required number of tasks.
    internal fun checkLocalReferralMilestone(refereePhone: String, tasksDone: Int) {
        // Acts only once tasksDone has reached the configured requirement. referredBy may hold
        // either the referrer's phone or their refer code, and the lookup accepts both.
        val requiredTasks = _adminConfig.value.requiredReferralTasks
        if (tasksDone >= requiredTasks) {
            val referee = _users.value.find { it.phone == refereePhone } ?: return
            val referrerPhone = referee.referredBy
            if (referrerPhone.isNotEmpty()) {
                val referrer = _users.value.find { it.phone == referrerPhone || it.referCode == referrerPhone } ?: return
                val bonusAmt = _adminConfig.value.referrerBonus
                val updatedReferrer = referrer.copy(balance = referrer.balance + bonusAmt)
                // Changes only the users list. If the referrer is the signed-in account, its
                // _currentUser copy keeps the old balance.
                _users.value = _users.value.map { if (it.id == referrer.id) updatedReferrer else it }
                // The id ends in the last four digits of the clock in milliseconds, so a time
                // ending in 51234 gives "TXN1234". The entry goes to the front of the history.
                _transactions.value = listOf(
                    TransactionItem(
                        id = "TXN" + System.currentTimeMillis() % 10000L,
                        userPhone = referrer.phone,
                        type = "Referral Bonus",
                        amount = bonusAmt,
                        date = "Today",
                        status = "Success"
                    )
                ) + _transactions.value
            }
        }
    }

    /**
     * Needs a logged-in user with a phone. The flag check makes overlapping calls return at once
     * instead of running twice.
     */
    fun fetchReferrals() {
        val user = currentUser ?: return
        val userPhone = user.phone ?: return
        if (_isFetchingReferrals.value) return
        _isFetchingReferrals.value = true

        viewModelScope.launch {
            try {
                // The local list shows at once; the server's list replaces it when it arrives.
                val mappedList = _users.value
                    .filter { it.referredBy == userPhone }
                    .map {
                        ReferredUserItem(
                            id = it.id,
                            name = it.name,
                            phone = it.phone,
                            joinDate = "Today",
                            status = if (it.tasksCompleted >= _adminConfig.value.requiredReferralTasks) "Completed" else "Pending",
                            tasksCompleted = it.tasksCompleted
                        )
                    }
                _referralsList.value = mappedList

                // Adds up every "Referral Bonus" transaction credited to this phone in local
                // history.
                val earnings = _transactions.value
                    .filter { it.userPhone == userPhone && it.type == "Referral Bonus" }
                    .sumOf { it.amount }
                _totalLevelEarnings.value = earnings
                // The flag stays raised until runFetchReferrals returns or throws. Exceptions are
                // swallowed, so the local figures remain.
                runFetchReferrals(userPhone)
            } catch (_: Exception) {
            } finally {
                _isFetchingReferrals.value = false
            }
        }
    }

    /**
     * Checks happen in a fixed order: login, OTP state, method minimum, balance, then account
     * length. The first failing check answers through onResult and nothing is launched.
     */
    fun requestWithdraw(
        methodIdOrName: String,
        accountNumber: String,
        coins: Int,
        onResult: (Boolean, String) -> Unit
    ) {
        val user = currentUser ?: run {
            onResult(false, "প্রথমে একাউন্টে লগইন করুন!")
            return
        }
        if (isVerificationRequired()) {
            onResult(false, "⚠️ আপনার মোবাইল নম্বর ভেরিফাই করা নেই! টাকা উত্তোলনের পূর্বে ওটিপি দিয়ে নম্বর ভেরিফাই করুন।")
            return
        }

        // Finds a method by id or by name in any case. An unknown method still proceeds, using the
        // input text as its name, the config's minWithdraw, a rate of 100, an amount of 1.0 and
        // the default currency symbol.
        val method = _withdrawMethods.value.find { it.id == methodIdOrName || it.name.equals(methodIdOrName, ignoreCase = true) }
        val methodSafe = method?.name ?: methodIdOrName
        val minC = method?.minCoins ?: _adminConfig.value.minWithdraw
        val rate = method?.coinRate ?: 100
        val taka = method?.takaAmount ?: 1.0
        val symbol = method?.currencySymbol ?: "৳"

        if (coins < minC) {
            onResult(false, "$methodSafe এর জন্য নূন্যতম উত্তোলন $minC Coins!")
            return
        }
        if (user.balance < coins) {
            onResult(false, "পর্যাপ্ত ব্যালেন্স নেই! আপনার ব্যালেন্স 🪙 ${user.balance} কয়েন।")
            return
        }
        // At least six non-space characters are required. The untrimmed text is what gets passed
        // on below.
        if (accountNumber.trim().length < 6) {
            onResult(false, "সঠিক পেমেন্ট অ্যাকাউন্ট নম্বর বা ওয়ালেট আইডি প্রদান করুন!")
            return
        }

        // For example, 1500 coins at rate 100 and amount 1.0 give "15.00", and 10000 coins at 5000
        // and 0.5 give "1.00". maxOf(1, rate) turns a zero or negative rate into 1, and Locale.US
        // keeps a dot as the decimal mark.
        val convertedAmount = String.format(Locale.US, "%.2f", (coins.toDouble() / maxOf(1, rate)) * taka)

        viewModelScope.launch {
            try {
                // Calls the seven-argument requestWithdraw overload, not this method, with the
                // resolved method name, symbol and formatted amount.
                requestWithdraw(user, methodSafe, accountNumber, coins, symbol, convertedAmount, onResult)
            } catch (e: Exception) {
                onResult(false, "❌ উত্তোলনের সময় সমস্যা হয়েছে।")
            }
        }
    }

    /**
     * Matches on id. An existing entry is replaced in its position, so the list order stays the
     * same, and a new id is added at the end.
     */
    fun addOrUpdateWithdrawMethod(method: WithdrawMethodItem) {
        val index = _withdrawMethods.value.indexOfFirst { it.id == method.id }
        if (index >= 0) {
            val list = _withdrawMethods.value.toMutableList()
            list[index] = method
            _withdrawMethods.value = list
        } else {
            _withdrawMethods.value = _withdrawMethods.value + method
        }
    }

    /**
     * An unknown id leaves the list as it was.
     */
    fun deleteWithdrawMethod(methodId: String) {
        _withdrawMethods.value = _withdrawMethods.value.filter { it.id != methodId }
    }

    /**
     * Flips isActive for the matching id only, using a copy, so the list is replaced and screens
     * recompose.
     */
    fun toggleWithdrawMethodActive(methodId: String) {
        _withdrawMethods.value = _withdrawMethods.value.map {
            if (it.id == methodId) it.copy(isActive = !it.isActive) else it
        }
    }

    /**
     * Returns true and sets isAdminAuthenticated only for one of two fixed phone and password
     * pairs. Any other input returns false and leaves the flag as it is.
     */
    fun authenticateAdmin(phone: String, pass: String): Boolean {
        val valid = (phone == "01700000000" && pass == "admin") ||
                (phone == "01800000000" && pass == "admin123")
        if (valid) {
            isAdminAuthenticated = true
            return true
        }
        return false
    }

    /**
     * The config is stored even when the colour text does not parse. In that case the old colour
     * stays on screen.
     */
    fun updateAdminConfig(newConfig: AdminConfig) {
        _adminConfig.value = newConfig
        try {
            _primaryColor.value = androidx.compose.ui.graphics.Color(
                android.graphics.Color.parseColor(newConfig.primaryColorHex)
            )
        } catch (_: Exception) {}
    }

    /**
     * Changes the status of any transaction with this id, whatever its type. Only the status field
     * changes, and balances are left as they are.
     */
    fun updateWithdrawalStatus(txnId: String, newStatus: String) {
        _transactions.value = _transactions.value.map {
            if (it.id == txnId) it.copy(status = newStatus) else it
        }
    }

    /**
     * Replaces the task with the same id in place, or adds it at the end when the id is new.
     */
    fun addOrEditTask(task: TaskItem) {
        val index = _tasks.value.indexOfFirst { it.id == task.id }
        if (index >= 0) {
            val newList = _tasks.value.toMutableList()
            newList[index] = task
            _tasks.value = newList
        } else {
            _tasks.value = _tasks.value + task
        }
    }

    /**
     * Removes every task with this id. An unknown id changes nothing.
     */
    fun deleteTask(taskId: Int) {
        _tasks.value = _tasks.value.filter { it.id != taskId }
    }

    fun addNotice(title: String, content: String) {
        // The new id is one more than the highest current id, or 1 when there are no notices. The
        // notice goes to the front of the list.
        val newId = (_notices.value.maxOfOrNull { it.id } ?: 0) + 1
        val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val newNotice = NoticeItem(id = newId, title = title, content = content, date = dateStr)
        _notices.value = listOf(newNotice) + _notices.value
    }

    fun deleteNotice(id: Int) {
        _notices.value = _notices.value.filter { it.id != id }
    }

    /**
     * The result is clamped at zero, so a balance of 30 with a delta of −50 becomes 0. The
     * signed-in copy gets the same change so both views agree.
     */
    fun adjustUserBalance(userId: String, amountDelta: Int) {
        _users.value = _users.value.map {
            if (it.id == userId) it.copy(balance = maxOf(0, it.balance + amountDelta)) else it
        }
        if (_currentUser.value?.id == userId) {
            _currentUser.value = _currentUser.value?.copy(balance = maxOf(0, (_currentUser.value?.balance ?: 0) + amountDelta))
        }
    }

    /**
     * Only the users list changes. A blocked user drops out of the local leaderboard fallback.
     */
    fun toggleBlockUser(userId: String) {
        _users.value = _users.value.map {
            if (it.id == userId) it.copy(isBlocked = !it.isBlocked) else it
        }
    }

    fun toggleUserBlock(userId: String) = toggleBlockUser(userId)

    /**
     * Sets an absolute balance, with negatives stored as 0, and mirrors it into _currentUser when
     * the ids match.
     */
    fun updateUserBalance(userId: String, newBalance: Int) {
        _users.value = _users.value.map {
            if (it.id == userId) it.copy(balance = maxOf(0, newBalance)) else it
        }
        if (_currentUser.value?.id == userId) {
            _currentUser.value = _currentUser.value?.copy(balance = maxOf(0, newBalance))
        }
    }

    /**
     * Both helpers only change the status text through updateWithdrawalStatus.
     */
    fun approveWithdrawal(txnId: String) = updateWithdrawalStatus(txnId, "Approved")

    fun rejectWithdrawal(txnId: String) = updateWithdrawalStatus(txnId, "Rejected")

    fun addNewTask(task: TaskItem) = addOrEditTask(task)

    /**
     * The new id is one more than the highest current id, or 1 with no tasks. A blank URL is
     * replaced by a fixed default link, and the task's cooldown is copied from the current config.
     */
    fun addNewTask(title: String, reward: Int, durationSeconds: Int, url: String) {
        val newId = (_tasks.value.maxOfOrNull { it.id } ?: 0) + 1
        val sanitizedUrl = url.ifBlank { "https://en.m.wikipedia.org/wiki/Technology" }
        val task = TaskItem(
            id = newId,
            title = title,
            reward = reward,
            url = sanitizedUrl,
            durationSeconds = durationSeconds,
            cooldownMinutes = _adminConfig.value.taskCooldownMinutes
        )
        addOrEditTask(task)
    }

    /**
     * The pin must equal one of the listed values exactly. A match sets the same admin flag as
     * authenticateAdmin does.
     */
    fun verifyAdminPassword(pin: String): Boolean {
        val validPins = listOf("<ADMIN_PIN_1>", "<ADMIN_PIN_2>", "<ADMIN_PIN_3>")
        if (pin in validPins) {
            isAdminAuthenticated = true
            return true
        }
        return false
    }
    /**
     * The only place the admin flag goes back to false.
     */
    fun closeAdmin() {
        isAdminAuthenticated = false
    }

    /**
     * Clears the in-memory login and removes only the "logged_in_phone" preference.
     */
    fun logout() {
        _currentUser.value = null
        isLoggedIn = false
        prefs.edit().remove("logged_in_phone").apply()
    }

    /**
     * Goes through updateAdminConfig, so the hex text is stored in the config even when it cannot
     * be parsed.
     */
    fun updateThemeColor(hex: String) = updateAdminConfig(_adminConfig.value.copy(primaryColorHex = hex))

    /**
     * The submission is stored locally before the server call, and that local change also triggers
     * the JSON save in init. The duplicate check counts a submission in any status, so a user gets
     * one attempt per task.
     */
    fun submitMicroTaskProof(
        taskId: Int,
        textProof: String,
        screenshot1: String,
        screenshot2: String = "",
        screenshot3: String = "",
        onResult: (Boolean, String) -> Unit
    ) {
        val user = currentUser
        if (user == null) {
            onResult(false, "প্রথমে একাউন্টে লগইন করুন!")
            return
        }

        if (isVerificationRequired()) {
            onResult(false, "⚠️ আপনার মোবাইল নম্বর ভেরিফাই করা নেই! মাইক্রো টাস্ক প্রুফ জমা দেওয়ার পূর্বে নম্বর ভেরিফাই করুন।")
            return
        }

        val task = _microTasks.value.find { it.id == taskId }
        if (task == null) {
            onResult(false, "টাস্কটি খুঁজে পাওয়া যায়নি!")
            return
        }

        // Prevention of duplicate submissions
        val duplicate = _microTaskSubmissions.value.any { it.taskId == taskId && it.userPhone == user.phone }
        if (duplicate) {
            onResult(false, "আপনি ইতিমধ্যে এই টাস্কের প্রুফ জমা দিয়েছেন। একজন ইউজার কেবল একবারই করতে পারবেন।")
            return
        }

        // Screenshot count custom requirement validation
        if (task.requiredScreenshots >= 1 && screenshot1.isBlank()) {
            onResult(false, "অন্তত ${task.requiredScreenshots}টি স্ক্রিনশট প্রুফ নির্বাচন করুন!")
            return
        }
        if (task.requiredScreenshots >= 2 && screenshot2.isBlank()) {
            onResult(false, "দ্বিতীয় স্ক্রিনশট প্রুফ নির্বাচন করুন!")
            return
        }
        if (task.requiredScreenshots >= 3 && screenshot3.isBlank()) {
            onResult(false, "তৃতীয় স্ক্রিনশট প্রুফ নির্বাচন করুন!")
            return
        }

        // Store user_phone alongside task submission
        val submissionId = "SUB_${System.currentTimeMillis() % 100000}"
        // The id uses the last five digits of the clock in milliseconds. The submission starts as
        // "Pending" with the user's phone and name copied in.
        val submission = MicroTaskSubmissionItem(
            id = submissionId,
            taskId = task.id,
            taskTitle = task.title,
            taskReward = task.reward,
            userPhone = user.phone,
            userName = user.name,
            textProof = textProof,
            screenshot1 = screenshot1,
            screenshot2 = screenshot2,
            screenshot3 = screenshot3,
            status = "Pending",
            submittedAt = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()).format(Date())
        )

        // Goes to the front, so this user's newest submission is listed first.
        _microTaskSubmissions.value = listOf(submission) + _microTaskSubmissions.value

        viewModelScope.launch {
            // submitMicroTaskProofToServer receives onResult, so the caller's answer comes from
            // there and not from this method.
            submitMicroTaskProofToServer(task, user, textProof, screenshot1, screenshot2, screenshot3, onResult)
        }
    }

    /**
     * Matches on id. An existing task is replaced in its position, and a new one is added at the
     * end.
     */
    fun addOrEditMicroTask(task: MicroTaskItem) {
        val currentList = _microTasks.value.toMutableList()
        val index = currentList.indexOfFirst { it.id == task.id }
        if (index >= 0) {
            currentList[index] = task
            _microTasks.value = currentList
        } else {
            _microTasks.value = _microTasks.value + task
        }
    }

    fun deleteMicroTask(taskId: Int) {
        _microTasks.value = _microTasks.value.filter { it.id != taskId }
    }

    /**
     * Inactive tasks disappear from availableMicroTasks, with or without a logged-in user.
     */
    fun toggleMicroTaskActive(taskId: Int) {
        _microTasks.value = _microTasks.value.map {
            if (it.id == taskId) it.copy(isActive = !it.isActive) else it
        }
    }

    // Admin approves or rejects a micro-task submission
    fun reviewMicroTaskSubmission(submissionId: String, approve: Boolean, adminNote: String, onResult: (Boolean, String) -> Unit) {
        // An unknown id reports failure and nothing changes. The submission's status is set first,
        // then an approval credits the user locally and tells the server.
        val sub = _microTaskSubmissions.value.find { it.id == submissionId }
        if (sub == null) {
            onResult(false, "সাবমিশন খুঁজে পাওয়া যায়নি!")
            return
        }

        val reviewedTime = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()).format(Date())
        val newStatus = if (approve) "Approved" else "Rejected"
        // A blank note is replaced by a default text. The approval default mentions the task's
        // reward.
        val note = if (adminNote.isBlank()) {
            if (approve) "অ্যাডমিন কর্তৃক কাজ অনুমোদিত হয়েছে। 🪙 +${sub.taskReward} কয়েন যোগ হয়েছে।" else "অসম্পূর্ণ বা ভুল প্রুফ দেওয়ার কারণে বাতিল করা হয়েছে।"
        } else {
            adminNote
        }

        // Update submission state
        _microTaskSubmissions.value = _microTaskSubmissions.value.map {
            if (it.id == submissionId) it.copy(status = newStatus, adminNote = note, reviewedAt = reviewedTime) else it
        }

        if (approve) {
            // Add coins to user account locally and remote balances!
            val targetPhone = sub.userPhone
            val pay = sub.taskReward

            // 1. Update _currentUser safely if it is the signed in user
            if (_currentUser.value?.phone == targetPhone) {
                // The signed-in copy gets the reward and one more completed task, matching the
                // users list update below.
                _currentUser.value = _currentUser.value?.copy(
                    balance = (_currentUser.value?.balance ?: 0) + pay,
                    tasksCompleted = (_currentUser.value?.tasksCompleted ?: 0) + 1
                )
            }

            // 2. Update active collection in _users
            val targetUser = _users.value.find { it.phone == targetPhone }
            // When the user exists, the new task count goes to checkLocalReferralMilestone so the
            // referrer can be credited.
            if (targetUser != null) {
                val newCompleted = targetUser.tasksCompleted + 1
                val newBalance = targetUser.balance + pay
                _users.value = _users.value.map {
                    if (it.phone == targetPhone) it.copy(balance = newBalance, tasksCompleted = newCompleted) else it
                }
                // 3. Check local referral milestone
                checkLocalReferralMilestone(targetPhone, newCompleted)
            } else {
                // Create a mock local user account to store credit even if they haven't logged into this specific local session
                val fallbackUser = UserAccount(
                    id = "USR_" + System.currentTimeMillis() % 10000,
                    name = sub.userName.ifEmpty { "User" },
                    phone = targetPhone,
                    referCode = targetPhone,
                    password = "",
                    referredBy = "",
                    balance = pay,
                    tasksCompleted = 1,
                    isBlocked = false,
                    role = "USER"
                )
                // The account created here has an empty referredBy, so the milestone check below
                // returns without crediting anyone.
                _users.value = _users.value + fallbackUser
                // Referee has 1 task complete
                checkLocalReferralMilestone(targetPhone, 1)
            }

            // 4. Append Success transaction to user history
            val newTx = TransactionItem(
                id = "TXN_" + System.currentTimeMillis() % 100000,
                userPhone = targetPhone,
                type = "Micro Task: ${sub.taskTitle}",
                amount = pay,
                date = "Today",
                status = "Success"
            )
            // The id is the last five digits of the clock. Any older entry with the same id is
            // dropped so the id appears only once.
            _transactions.value = listOf(newTx) + _transactions.value.filter { it.id != newTx.id }

            // 5. Increment the task's completed worker count
            _microTasks.value = _microTasks.value.map {
                // Once completedWorkers reaches totalWorkers, availableMicroTasks hides the task
                // from users.
                if (it.id == sub.taskId) it.copy(completedWorkers = it.completedWorkers + 1) else it
            }

            viewModelScope.launch {
                sendMicroTaskApproval(sub, note, targetPhone)
            }

            // onResult reports the local result straight away, without waiting for
            // sendMicroTaskApproval to finish.
            onResult(true, "✅ টাস্ক অনুমোদিত হয়েছে এবং ইউজারের অ্যাকাউন্টে 🪙 +$pay কয়েন যোগ হয়েছে!")
        } else {
            // Reject
            viewModelScope.launch {
                sendMicroTaskRejection(sub, note)
            }
            // A rejection changes no balance or worker count. Only the status, note and review
            // time were updated above.
            onResult(true, "❌ টাস্কটি বাতিল (Rejected) করা হয়েছে।")
        }
    }

    /**
     * The status filter, "All" by default, is passed unchanged to
     * runFetchAdminMicroTaskSubmissions.
     */
    fun fetchAdminMicroTaskSubmissions(status: String = "All") {
        viewModelScope.launch {
            runFetchAdminMicroTaskSubmissions(status)
        }
    }

    fun getPhpBackendUrl(): String = ApiClient.baseUrl

    /**
     * The value is used at once for requests and saved under "custom_backend_url", which init
     * reads back on the next start.
     */
    fun setPhpBackendUrl(value: String) {
        ApiClient.baseUrl = value
        prefs.edit().putString("custom_backend_url", value).apply()
    }

    fun updatePhpBackendUrl(url: String) {
        setPhpBackendUrl(url)
    }

    fun testBackendConnection(onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // A success marks the status as connected to the current base URL. An error switches
            // to offline mode and passes its message to onResult.
            when (val res = ApiClient.testConnection()) {
                is ApiResult.Success -> {
                    serverConnectionStatus = "🟢 Connected to ${ApiClient.baseUrl}"
                    onResult(true, "সার্ভার কানেকশন সফল! (200 OK)")
                }
                is ApiResult.Error -> {
                    serverConnectionStatus = "🟡 Offline Mode (Local Fallback)"
                    onResult(false, res.message)
                }
            }
        }
    }

    /**
     * The phone comes from the argument or the signed-in user. A success starts the 60-second
     * cooldown before the callback runs.
     */
    fun requestSendOtp(phone: String? = currentUser?.phone, onResult: (Boolean, String) -> Unit) {
        val cleanPhone = phone ?: currentUser?.phone
        if (cleanPhone == null) {
            onResult(false, "ফোন নম্বর পাওয়া যায়নি!")
            return
        }
        viewModelScope.launch {
            isSendingOtp = true
            when (val res = ApiClient.sendOtp(cleanPhone)) {
                is ApiResult.Success -> {
                    isSendingOtp = false
                    startOtpCooldown()
                    onResult(true, res.data)
                }
                is ApiResult.Error -> {
                    isSendingOtp = false
                    onResult(false, res.message)
                }
            }
        }
    }

    /**
     * Works the same as requestSendOtp, but calls ApiClient.resendOtp. It also restarts the
     * countdown on success.
     */
    fun requestResendOtp(phone: String? = currentUser?.phone, onResult: (Boolean, String) -> Unit) {
        val cleanPhone = phone ?: currentUser?.phone
        if (cleanPhone == null) {
            onResult(false, "ফোন নম্বর পাওয়া যায়নি!")
            return
        }
        viewModelScope.launch {
            isSendingOtp = true
            when (val res = ApiClient.resendOtp(cleanPhone)) {
                is ApiResult.Success -> {
                    isSendingOtp = false
                    startOtpCooldown()
                    onResult(true, res.data)
                }
                is ApiResult.Error -> {
                    isSendingOtp = false
                    onResult(false, res.message)
                }
            }
        }
    }

    // OTP Verification Request trigger
    fun requestVerifyOtp(phone: String? = currentUser?.phone, otp: String, onResult: (Boolean, String) -> Unit) {
        // The length check uses the trimmed code, but the code is sent exactly as typed.
        val targetPhone = phone ?: currentUser?.phone ?: return onResult(false, "ফোন নম্বর পাওয়া যায়নি!")
        if (otp.trim().length < 4) {
            return onResult(false, "দয়া করে সঠিক OTP কোড প্রদান করুন!")
        }

        viewModelScope.launch {
            isVerifyingOtp = true
            val result = ApiClient.verifyOtp(targetPhone, otp)
            isVerifyingOtp = false

            // Success needs both a Success result and a true value. A Success carrying false falls
            // to the generic message, because the cast to Error gives null.
            if (result is ApiResult.Success && result.data) {
                // verify success! Update current user and users list
                if (_currentUser.value?.phone == targetPhone) {
                    _currentUser.value = _currentUser.value?.copy(isVerified = true)
                }
                // Every stored account with this phone is marked verified. That change also
                // triggers the users save started in init.
                _users.value = _users.value.map { user ->
                    if (user.phone == targetPhone) user.copy(isVerified = true) else user
                }
                onResult(true, "✅ অভিনন্দন! আপনার মোবাইল নম্বর সফলভাবে ভেরিফাই হয়েছে। এখন আপনি সকল কাজ করতে পারবেন।")
            } else {
                onResult(false, (result as? ApiResult.Error)?.message ?: "ভুল ওটিপি কোড বা মেয়াদ শেষ হয়ে গেছে!")
            }
        }
    }

    // --- FEEDBACK / REPORT SYSTEM FUNCTIONS ---

    fun submitFeedback(
        category: String,
        subject: String,
        message: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // Returning onResult(...) from a Unit function ends the method after sending the answer.
        val user = currentUser ?: return onResult(false, "প্রথমে একাউন্টে লগইন করুন!")
        if (subject.trim().isBlank() || message.trim().isBlank()) {
            return onResult(false, "বিষয় এবং বিস্তারিত বিবরণ লিখুন!")
        }

        viewModelScope.launch {
            isSubmittingFeedback = true
            // The flag covers only this call and drops as soon as it returns.
            val result = ApiClient.submitFeedback(
                phone = user.phone,
                userName = user.name,
                category = category,
                subject = subject,
                message = message
            )
            isSubmittingFeedback = false

            // The local entry is added only after the server accepts the report. Its id uses the
            // last five digits of the clock and its time reads "Just now".
            if (result is ApiResult.Success) {
                // Add the new feedback locally at the top of the list
                val localFeedback = FeedbackItem(
                    id = "FB_${System.currentTimeMillis() % 100000}",
                    userPhone = user.phone,
                    userName = user.name,
                    category = category,
                    subject = subject,
                    message = message,
                    status = "Pending",
                    adminReply = "",
                    createdAt = "Just now",
                    repliedAt = ""
                )
                _userFeedbacks.value = listOf(localFeedback) + _userFeedbacks.value
                onResult(true, result.data)
            } else {
                onResult(false, (result as ApiResult.Error).message)
            }
        }
    }

    /**
     * A successful answer replaces the whole list, even when it is empty. A failure keeps the
     * current list.
     */
    fun fetchUserFeedbacks(phone: String? = currentUser?.phone) {
        val targetPhone = phone ?: currentUser?.phone ?: return
        viewModelScope.launch {
            isFetchingFeedbacks = true
            val result = ApiClient.fetchUserFeedbacks(targetPhone)
            isFetchingFeedbacks = false

            if (result is ApiResult.Success) {
                _userFeedbacks.value = result.data
            }
        }
    }

    // --- Local storage of lists (JSON in the preferences) ---

    private fun <T> loadList(key: String, type: TypeToken<List<T>>, default: List<T>): List<T> {
        // A missing key returns the given default. The TypeToken carries the full List<T> type to
        // Gson, which a plain class object could not express.
        val json = prefs.getString(key, null) ?: return default
        return Gson().fromJson(json, type.type)
    }

    /**
     * Serializes the whole list and writes it in the background with apply(). Each call overwrites
     * the previous value under the key.
     */
    private fun saveList(key: String, list: List<Any>) {
        prefs.edit().putString(key, Gson().toJson(list)).apply()
    }

    // Demo accounts for a first start, before any list is saved
    private fun getDefaultUsers(): List<UserAccount> = listOf(
        UserAccount(
            id = "USR101",
            name = "Demo User",
            phone = "01500000001",
            password = "123",
            referCode = "01500000001",
            referredBy = "1234",
            deviceId = "DEV-SAVED-001",
            balance = 1450,
            tasksCompleted = 14,
            lastBonusTimestamp = 0L,
            role = "USER"
        ),
        UserAccount(
            id = "USR102",
            name = "Rakibul Islam",
            phone = "01711223344",
            password = "123",
            referCode = "01711223344",
            referredBy = "01500000001",
            deviceId = "DEV-SAVED-002",
            balance = 1220,
            tasksCompleted = 5,
            lastBonusTimestamp = 0L,
            role = "USER"
        ),
        UserAccount(
            id = "USR103",
            name = "Tanvir Ahmed",
            phone = "01822334455",
            password = "123",
            referCode = "01822334455",
            referredBy = "01500000001",
            deviceId = "DEV-SAVED-003",
            balance = 980,
            tasksCompleted = 10,
            lastBonusTimestamp = 0L,
            role = "USER"
        ),
        UserAccount(
            id = "USR104",
            name = "System Admin",
            phone = "01700000000",
            password = "admin",
            referCode = "ADMIN01",
            referredBy = "",
            deviceId = "DEV-ADMIN",
            balance = 5000,
            tasksCompleted = 0,
            lastBonusTimestamp = 0L,
            role = "ADMIN"
        )
    )

    // The phone of the saved session, or null when no one is logged in
    private fun savedSessionPhone(): String? = prefs.getString("mlv_saved_phone", null)?.takeIf { it.isNotEmpty() }

    /**
     * Calls the package-level fetchMicroTasks, with an empty phone when no one is logged in. Only
     * a non-empty list replaces the current tasks.
     */
    fun fetchMicroTasks() {
        viewModelScope.launch {
            val res = com.example.data.api.fetchMicroTasks(currentUser?.phone ?: "")
            if (res is ApiResult.Success && res.data.isNotEmpty()) {
                _microTasks.value = res.data
            }
        }
    }

    /**
     * For example, with a server list A for this phone and local entries for this phone and
     * another phone, the result is A followed by the other phone's entries.
     */
    fun fetchUserMicroTaskHistory() {
        val phone = currentUser?.phone ?: return
        viewModelScope.launch {
            val res = ApiClient.fetchUserMicroTaskHistory(phone)
            if (res is ApiResult.Success) {
                // The server's list replaces this user's entries; other users' entries stay
                _microTaskSubmissions.value = res.data + _microTaskSubmissions.value.filter { it.userPhone != phone }
            }
        }
    }

    // Counts down the wait before another OTP may be asked for
    private fun startOtpCooldown() {
        // Sets 60 and then subtracts one after each delay of about a second, until zero.
        // Cancelling viewModelScope stops the count early.
        viewModelScope.launch {
            otpCooldownSeconds = 60L
            while (otpCooldownSeconds > 0) {
                delay(1000)
                otpCooldownSeconds -= 1
            }
        }
    }
}
