package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import com.example.util.NetworkMonitor
import com.example.util.SecurityManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * MODE_PRIVATE limits the file to this app's user id. Renaming the file leaves earlier saved
     * values unread.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("mlv_app_prefs", Context.MODE_PRIVATE)
    
    val networkMonitor = NetworkMonitor(context)

    // Reactive Online status Flow
    private val _isOnline = MutableStateFlow(networkMonitor.isCurrentlyConnected())
    val isOnline = _isOnline.asStateFlow()

    // Security info
    val deviceId: String = SecurityManager.getDeviceId(context)

    var isRootDetected by mutableStateOf(false)
        private set
    var isEmulatorDetected by mutableStateOf(false)
        private set

    // App state
    private val _users = mutableStateOf(
        listOf(
            UserAccount(
                id = "USR101",
                name = "Demo User",
                phone = "01500000001",
                passwordHash = "123",
                promoCode = "01500000001",
                referredBy = "1234",
                deviceId = "DEV-SAVED-001",
                balance = 1450,
                earningsTodayCount = 14,
                lastDailyBonusTime = 0L,
                role = "USER"
            ),
            UserAccount(
                id = "USR102",
                name = "Rakibul Islam",
                phone = "01711223344",
                passwordHash = "123",
                promoCode = "01711223344",
                referredBy = "01500000001",
                deviceId = "DEV-SAVED-002",
                balance = 1220,
                earningsTodayCount = 5,
                lastDailyBonusTime = 0L,
                role = "USER"
            ),
            UserAccount(
                id = "USR103",
                name = "Tanvir Ahmed",
                phone = "01822334455",
                passwordHash = "123",
                promoCode = "01822334455",
                referredBy = "01500000001",
                deviceId = "DEV-SAVED-003",
                balance = 980,
                earningsTodayCount = 10,
                lastDailyBonusTime = 0L,
                role = "USER"
            ),
            UserAccount(
                id = "USR104",
                name = "System Admin",
                phone = "01700000000",
                passwordHash = "admin",
                promoCode = "ADMIN01",
                referredBy = "",
                deviceId = "DEV-ADMIN",
                balance = 5000,
                earningsTodayCount = 0,
                lastDailyBonusTime = 0L,
                role = "ADMIN"
            )
        )
    )

    /**
     * Stays null until a session is restored or a login succeeds. Callers must handle the null
     * case.
     */
    private val _currentUser = mutableStateOf<UserAccount?>(null)
    /**
     * Unlike the security flags, these have public setters, so UI code can change login and admin
     * state directly.
     */
    var isLoggedIn by mutableStateOf(false)
    var isAdminAuthenticated by mutableStateOf(false)

    private val _adminConfig = mutableStateOf(AdminConfig())

    /**
     * The top byte of the literal is alpha, so 0xFF makes this colour fully opaque.
     */
    private val _primaryColor = mutableStateOf(Color(0xFFFF6F00))

    // Domain state
    var serverConnectionStatus by mutableStateOf("🟢 Server Ready (backend.example)")
    /**
     * Compose state, so UI reading it recomposes whenever it is reassigned.
     */
    var isSyncing by mutableStateOf(false)
    var lastSyncMessage by mutableStateOf<String?>(null)

    // Dynamic Popup Notice Features
    var showPopupNoticeDialog by mutableStateOf(false)
    /**
     * These popup defaults have public setters and can be replaced at runtime. The dialog stays
     * hidden until the flag above is set to true.
     */
    var popupNoticeTitle by mutableStateOf("📢 বিশেষ ঘোষণা ও নিয়মাবলী")
    var popupNoticeMessage by mutableStateOf("১। টাস্ক লিংকে ঢুকে অবশ্যই ১৫ সেকেন্ড সময় নিয়ে স্ক্রল করুন।\n২। প্রতিদিন একবার ২৪ ঘণ্টা পর পর ডেইলি বোনাস ক্লেইম করুন।\n৩। রেফারেল বোনাস পেতে হলে রেফারকৃত বন্ধুকে অবশ্যই ১০টি টাস্ক সম্পন্ন করতে হবে।\n৪। একটি ডিভাইসে ১টির বেশি একাউন্ট তৈরি করা সম্পূর্ণ নিষিদ্ধ।")
    var popupNoticeButton by mutableStateOf("ঠিক আছে, কাজ শুরু করুন")

    private val _tasks = mutableStateOf(
        listOf(
            TaskItem(1, "Tech News & Updates Visit", 10, "https://en.m.wikipedia.org/wiki/Technology", 15, 30),
            TaskItem(2, "Online Article Reading Task", 15, "https://en.m.wikipedia.org/wiki/Digital_media", 20, 30),
            TaskItem(3, "Browse Shopping Store Page", 20, "https://en.m.wikipedia.org/wiki/E-commerce", 25, 30),
            TaskItem(4, "Daily Link Click Task", 10, "https://en.m.wikipedia.org/wiki/World_Wide_Web", 15, 30),
            TaskItem(5, "Watch Advertiser Offer Page", 25, "https://en.m.wikipedia.org/wiki/Online_advertising", 30, 30)
        )
    )

    private val _transactions = mutableStateOf(
        listOf(
            TransactionItem("TXN901", "01500000001", "Task Reward", 15, "Today", "Success"),
            TransactionItem("TXN902", "01500000001", "Referral Bonus", 50, "Yesterday", "Success"),
            TransactionItem("TXN903", "01500000001", "Daily Bonus", 10, "2026-08-21", "Success"),
            TransactionItem("TXN904", "01500000001", "Withdraw", 50, "Today", "Pending", "bKash Personal", "01500000001"),
            TransactionItem("TXN905", "01711223344", "Withdraw", 200, "2026-08-22", "Approved", "Nagad Personal", "01711223344")
        )
    )

    private val _notices = mutableStateOf(
        listOf(
            NoticeItem(1, "সতর্কবার্তা ও নিয়মাবলী", "লিংক টাস্কে ঢুকে সম্পূর্ণ সময় অপেক্ষা করুন ও পেজে স্ক্রল করুন। ফেক ক্লিক করলে একাউন্ট সাসপেন্ড হতে পারে।", "2026-08-23"),
            NoticeItem(2, "উত্তোলন সংক্রান্ত নোটিশ", "উত্তোলন রিকোয়েস্ট দেওয়ার ২৪ ঘণ্টার মধ্যে আপনার নগদ/বিকাশ/রকেটে টাকা পৌঁছে যাবে।", "2026-08-22"),
            NoticeItem(3, "রেফার বোনাস অফার", "বন্ধুদের ইনভাইট করলেই পাচ্ছেন ৫০ কয়েন ইনস্ট্যান্ট রেফারেল কমিশন (বন্ধু ১০টি টাস্ক শেষ করলে)!", "2026-08-20")
        )
    )

    private val _withdrawMethods = mutableStateOf(
        listOf(
            WithdrawMethodItem(
                id = "MTH_BKASH",
                name = "bKash Personal",
                minLimit = 1000,
                maxLimit = 100,
                feeRate = 1.0,
                currency = "৳",
                accountHint = "বিকাশ পার্সোনাল নম্বর (১১ ডিজিট)",
                note = "বিকাশ পার্সোনাল নম্বরে দ্রুত ক্যাশ-ইন / সেন্ড মানি পাঠানো হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_NAGAD",
                name = "Nagad Personal",
                minLimit = 1000,
                maxLimit = 100,
                feeRate = 1.0,
                currency = "৳",
                accountHint = "নগদ পার্সোনাল নম্বর (১১ ডিজিট)",
                note = "নগদ পার্সোনাল নম্বরে ১-২৪ ঘণ্টার মধ্যে টাকা পাঠানো হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_RECHARGE",
                name = "Mobile Recharge",
                minLimit = 500,
                maxLimit = 100,
                feeRate = 1.0,
                currency = "৳",
                accountHint = "রিচার্জ মোবাইল নম্বর (GP/BL/Robi/Airtel/Teletalk)",
                note = "সকল মোবাইল অপারেটরে অটো ফ্লেক্সিলোড / রিচার্জ সম্পন্ন হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_ROCKET",
                name = "Rocket",
                minLimit = 1000,
                maxLimit = 100,
                feeRate = 1.0,
                currency = "৳",
                accountHint = "রকেট ১২ ডিজিটের অ্যাকাউন্ট নম্বর",
                note = "রকেট ডাচ-বাংলা মোবাইল ব্যাংকিংয়ে টাকা পাঠানো হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_UPAY",
                name = "Upay",
                minLimit = 1000,
                maxLimit = 100,
                feeRate = 1.0,
                currency = "৳",
                accountHint = "উপায় অ্যাকাউন্ট নম্বর (১১ ডিজিট)",
                note = "উপায় ওয়ালেটে টাকা পাঠানো হবে।"
            ),
            WithdrawMethodItem(
                id = "MTH_USDT",
                name = "Binance USDT (TRC20)",
                minLimit = 5000,
                maxLimit = 5000,
                feeRate = 0.5,
                currency = "$",
                accountHint = "Binance Pay ID / USDT TRC20 Address",
                note = "Binance Pay ID বা TRC20 ওয়ালেটে সরাসরি ইউএসডিটি পাঠানো হবে।"
            )
        )
    )

    /**
     * Both lists start empty. UI reading them before anything is assigned shows no entries.
     */
    private val _referredUsers = mutableStateOf<List<ReferredUserItem>>(emptyList())
    private val _userFeedbacks = mutableStateOf<List<FeedbackItem>>(emptyList())
    /**
     * These busy flags are plain public state. Nothing shown here pairs a true value with a later
     * reset.
     */
    var isSubmittingFeedback by mutableStateOf(false)
    var isFetchingFeedbacks by mutableStateOf(false)

    var isSendingOtp by mutableStateOf(false)
    var isVerifyingOtp by mutableStateOf(false)
    var otpCooldownSeconds by mutableStateOf(0L)

    // Micro Tasks Marketplace
    private val _microTasks = mutableStateOf(
        listOf(
            MicroTaskItem(
                id = 1,
                title = "YouTube Channel Subscribe & Like Video",
                category = "YouTube",
                reward = 60,
                costPerUser = 50,
                createdAt = 12,
                totalWorkers = 1,
                instructions = "আপনার YouTube ইউজারনেম এবং সাবস্ক্রাইব করা জিমেইল লিখুন",
                steps = "১. লিংকে ক্লিক করে আমাদের ইউটিউব চ্যানেলে যান।\n২. লেটেস্ট ভিডিওটি অন্তত ১ মিনিট দেখে একটি লাইক দিন।\n৩. চ্যানেলটি সাবস্ক্রাইব করুন এবং বেল আইকন অন করুন।\n৪. সাবস্ক্রাইব করা অবস্থার ১টি স্পষ্ট স্ক্রিনশট ও আপনার চ্যানেল নাম জমা দিন।",
                imageUrl = "https://images.unsplash.com/photo-1611162617474-5b21e879e113?w=600",
                actionUrl = "https://youtube.com",
                isNew = true
            ),
            MicroTaskItem(
                id = 2,
                title = "App 5-Star Review & Positive Comment",
                category = "App Review",
                reward = 100,
                costPerUser = 100,
                createdAt = 35,
                totalWorkers = 2,
                instructions = "প্লে-স্টোরের রিভিউতে দেওয়া আপনার নাম লিখুন",
                steps = "১. প্লে-স্টোর লিংকে প্রবেশ করে অ্যাপটি ইনস্টল করুন।\n২. ৫ স্টার রেটিং দিন ও সুন্দর ২টি বাক্য পজিটিভ রিভিউ লিখুন।\n৩. প্রথম স্ক্রিনশট: ৫ স্টার রেটিং দেওয়ার মুহূর্ত।\n৪. দ্বিতীয় স্ক্রিনশট: আপনার পোস্ট করা রিভিউ পেজ।",
                imageUrl = "https://images.unsplash.com/photo-1551288049-bebda4e38f71?w=600",
                actionUrl = "https://play.google.com",
                isNew = true
            ),
            MicroTaskItem(
                id = 3,
                title = "Facebook Official Page Like & Share",
                category = "Facebook",
                reward = 40,
                costPerUser = 80,
                createdAt = 20,
                totalWorkers = 1,
                instructions = "আপনার ফেসবুক প্রোফাইল নাম লিখুন",
                steps = "১. ফেসবুক পেজ লিংকে যান এবং Like & Follow বাটনে ক্লিক করুন।\n২. পিন পোস্টটি পাবলিক শেয়ার করুন।\n৩. পেজ লাইক দেওয়ার ১টি স্ক্রিনশট এবং ফেসবুক নাম জমা দিন।",
                imageUrl = "https://images.unsplash.com/photo-1562577309-4932fdd64cd1?w=600",
                actionUrl = "https://facebook.com",
                isNew = true
            ),
            MicroTaskItem(
                id = 4,
                title = "Join Official Telegram Community Group",
                category = "Telegram",
                reward = 50,
                costPerUser = 150,
                createdAt = 48,
                totalWorkers = 1,
                instructions = "আপনার টেলিগ্রাম ইউজারনেম (@username) লিখুন",
                steps = "১. টেলিগ্রাম চ্যানেলে জয়েন করুন।\n২. অন্তত ১ দিন গ্রুপে একটিভ থাকুন।\n৩. জয়েন করার স্ক্রিনশট দিন।",
                imageUrl = "https://images.unsplash.com/photo-1577563908411-5077b6dc7624?w=600",
                actionUrl = "https://t.me",
                isNew = true
            )
        )
    )

    private val _microTaskSubmissions = mutableStateOf(
        listOf(
            MicroTaskSubmissionItem(
                id = "SUB_8801",
                taskId = 1,
                taskTitle = "YouTube Channel Subscribe & Like Video",
                rewardAmount = 60,
                userPhone = "01500000001",
                userName = "Demo User",
                proofText = "YT Name: DemoChannel, Gmail: demo.user@mail.example",
                screenshotUrl = "https://images.unsplash.com/photo-1611162617474-5b21e879e113?w=600",
                status = "Approved",
                remarks = "সঠিক স্ক্রিনশট ও সাবস্ক্রিপশন ভেরিফাইড হয়েছে। +৬০ কয়েন যুক্ত করা হয়েছে।",
                submittedAt = "2026-08-23 10:15 AM",
                updatedAt = "2026-08-23 10:45 AM"
            )
        )
    )

    /**
     * Starts with no entries, so a lookup by key returns null until something is stored.
     */
    private val _taskCooldowns = mutableStateOf<Map<String, Long>>(emptyMap())

    // Dynamic Live Recent Activity Feed
    private val _recentActivities = mutableStateOf<List<RecentActivityItem>>(emptyList())
    var isFetchingRecentActivity by mutableStateOf(false)

    // Dynamic Leaderboard
    private val _topEarners = mutableStateOf<List<TopEarnerItem>>(emptyList())
    var isFetchingLeaderboard by mutableStateOf(false)

    init {
        // Root and emulator checks run once, when the view model is created. The private setters
        // mean nothing outside this class can change the results.
        isRootDetected = SecurityManager.isRooted()
        // This is not re-checked later in the view model's life, so a changed device state shows
        // up only in a new instance.
        isEmulatorDetected = SecurityManager.isEmulator()

        // Start real-time connection status listening
        viewModelScope.launch {
            // Each emission is compared with the value held before it, so a resync fires only on
            // an offline-to-online change. Repeated online emissions do nothing.
            networkMonitor.isOnlineFlow().collect { online ->
                val currentValue = _isOnline.value
                _isOnline.value = online
                if (online && !currentValue) {
                    serverConnectionStatus = "🟢 Server Connected"
                    lastSyncMessage = "ইন্টারনেট ফিরে এসেছে! ব্যাকএন্ড সিঙ্ক্রোনাইজ শুরু হচ্ছে..."
                    syncWithBackend()
                    // User data is refreshed only when a phone number comes back. Logged-out
                    // sessions get only the general backend sync.
                    identifyIsLoggedIn()?.let { phone ->
                        viewModelScope.launch {
                            syncUserData(phone)
                        }
                    }
                } else if (!online) {
                    serverConnectionStatus = "🔴 Server Disconnected (Offline Mode)"
                    lastSyncMessage = "ইন্টারনেট সংযোগ নেই। ক্যাশ থেকে ডাটা দেখানো হচ্ছে।"
                }
            }
        }

        // The session is restored during construction, before any screen reads the login state.
        restoreUserSession()
        // The collector above syncs only on an offline-to-online change, so a start that is
        // already online relies on this call for its first sync.
        syncWithBackend()
    }

    // Referral tree state
    private val _referralsList = mutableStateOf<List<ReferredUserItem>>(emptyList())
    /**
     * Exposed as read-only State so that only this class can write the list. Compose readers still
     * recompose when it changes.
     */
    val referralsList: State<List<ReferredUserItem>> = _referralsList
    /**
     * Starts at zero, so the UI shows zero earnings until a value is assigned.
     */
    private val _totalLevelEarnings = mutableStateOf(0)
    val totalLevelEarnings: State<Int> = _totalLevelEarnings
    /**
     * False at start, so no loading indicator shows before a fetch sets it.
     */
    private val _isFetchingReferrals = mutableStateOf(false)
    val isFetchingReferrals: State<Boolean> = _isFetchingReferrals

}
