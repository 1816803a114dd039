package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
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
import com.example.data.TaskItem
import com.example.data.TopEarnerItem
import com.example.data.TransactionItem
import com.example.data.UserAccount
import com.example.data.WithdrawMethodItem
import com.example.data.WithdrawalItem
import com.example.util.NetworkMonitor
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("moneylover_hyperion_prefs", Context.MODE_PRIVATE)

    /**
     * Uses the application context, so no Activity is held past its lifetime.
     */
    private val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * Reading any of these lateinit values before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var networkMonitor: NetworkMonitor
        private set

    lateinit var isOnline: StateFlow<Boolean>
        private set

    lateinit var deviceId: String
        private set

    var isRootDetected by mutableStateOf(false)
        private set

    var isEmulatorDetected by mutableStateOf(false)
        private set

    // State variables
    private val _users = mutableStateOf<List<UserAccount>>(emptyList())
    /**
     * Each list is held in Compose state and exposed read-only, so a replacement triggers
     * recomposition of composables that read it.
     */
    val users: List<UserAccount> get() = _users.value

    private val _currentUser = mutableStateOf<UserAccount?>(null)
    val currentUser: UserAccount? get() = _currentUser.value

    var isLoggedIn by mutableStateOf(false)
        private set

    var isAdminAuthenticated by mutableStateOf(false)
        private set

    private val _adminConfig = mutableStateOf(AdminConfig())
    val adminConfig: AdminConfig get() = _adminConfig.value

    /**
     * Used until another colour is set.
     */
    private val _primaryColor = mutableStateOf(Color(0xFF00D1FF)) // Default Neon Cyan premium blue color
    val primaryColor: Color get() = _primaryColor.value

    // Connection status for UI
    var serverConnectionStatus by mutableStateOf("")
        private set

    var isSyncing by mutableStateOf(false)
        private set

    var lastSyncMessage by mutableStateOf("")
        private set

    // Forced popup push alert notice
    var showPopupNoticeDialog by mutableStateOf(false)
    var popupNoticeTitle by mutableStateOf("")
    var popupNoticeMessage by mutableStateOf("")
    var popupNoticeButton by mutableStateOf("")

    // Live field collections
    private val _tasks = mutableStateOf<List<TaskItem>>(emptyList())
    val tasks: List<TaskItem> get() = _tasks.value

    private val _transactions = mutableStateOf<List<TransactionItem>>(emptyList())
    val transactions: List<TransactionItem> get() = _transactions.value

    /**
     * This list is rebuilt from the transactions on every read. An empty method or account number
     * falls back to a default method or to the user's phone.
     */
    val withdrawals: List<WithdrawalItem> get() = _transactions.value.filter { it.type.startsWith("Withdraw", ignoreCase = true) }.map {
        WithdrawalItem(
            id = it.id,
            userPhone = it.userPhone,
            paymentMethod = it.paymentMethod.ifEmpty { "bKash Personal" },
            accountNumber = it.accountNumber.ifEmpty { it.userPhone },
            amount = it.amount,
            status = it.status,
            date = it.date
        )
    }

    private val _notices = mutableStateOf<List<NoticeItem>>(emptyList())
    val notices: List<NoticeItem> get() = _notices.value

    private val _withdrawMethods = mutableStateOf<List<WithdrawMethodItem>>(emptyList())
    val withdrawMethods: List<WithdrawMethodItem> get() = _withdrawMethods.value

    // User Feedback / Complaints
    private val _userFeedbacks = mutableStateOf<List<FeedbackItem>>(emptyList())
    val userFeedbacks: List<FeedbackItem> get() = _userFeedbacks.value

    var isSubmittingFeedback by mutableStateOf(false)
        private set

    var isFetchingFeedbacks by mutableStateOf(false)
        private set

    // OTP Status flags
    var isSendingOtp by mutableStateOf(false)
        private set

    var isVerifyingOtp by mutableStateOf(false)
        private set

    var otpCooldownSeconds by mutableStateOf(0L)
        private set

    // --- OTP LOGIC CHECK ---
    fun isVerificationRequired(): Boolean {
        // Checks run in order: a disabled setting, then no user, then the admin role each skip
        // verification before isVerified is read.
        val cfg = _adminConfig.value
        if (!cfg.otpVerificationEnabled) return false
        val user = _currentUser.value ?: return false
        if (user.role == "ADMIN") return false
        return !user.isVerified
    }

    // Micro-Tasks State
    private val _microTasks = mutableStateOf<List<MicroTaskItem>>(emptyList())
    val microTasks: List<MicroTaskItem> get() = _microTasks.value

    private val _microTaskSubmissions = mutableStateOf<List<MicroTaskSubmissionItem>>(emptyList())
    val microTaskSubmissions: List<MicroTaskSubmissionItem> get() = _microTaskSubmissions.value

    val availableMicroTasks: List<MicroTaskItem> get() {
        val user = currentUser
        if (user == null || user.phone == null) {
            // With no user, only isActive is checked. The worker cap and the submission filter are
            // skipped.
            return _microTasks.value.filter { it.isActive }
        }
        // A task the user has submitted for, whatever its status, is hidden so it cannot be
        // submitted again.
        val submitted = _microTaskSubmissions.value.filter { it.userPhone == user.phone }.map { it.taskId }.toSet()
        return _microTasks.value.filter {
            it.isActive && 
            it.completedWorkers < it.totalWorkers && 
            !submitted.contains(it.id)
        }
    }

    val userMicroTaskSubmissions: List<MicroTaskSubmissionItem> get() {
        val user = currentUser
        if (user == null || user.phone == null) {
            return emptyList()
        }
        return _microTaskSubmissions.value.filter { it.userPhone == user.phone }
    }

    private val _taskCooldowns = mutableStateOf<Map<String, Long>>(emptyMap())
    val taskCooldowns: Map<String, Long> get() = _taskCooldowns.value

    // --- Recent Activity & Leaderboard Flows ---
    private val _recentActivities = mutableStateOf<List<RecentActivityItem>>(emptyList())
    val recentActivities: List<RecentActivityItem> get() {
        // Data from the server wins outright. The local list is built only when that list is
        // empty, and the two are never merged.
        if (_recentActivities.value.isNotEmpty()) return _recentActivities.value
        // Fall back to building the list from local transactions and approved micro-task submissions
        val list = mutableListOf<RecentActivityItem>()
        val myPhone = currentUser?.phone ?: ""
        // With no current user, myPhone is empty and every user's transactions are included, not
        // just one user's.
        _transactions.value.filter { myPhone.isEmpty() || it.userPhone == myPhone }.forEach { txn ->
            val isWithdrawal = txn.type.startsWith("Withdraw", ignoreCase = true)
            val t = if (isWithdrawal) "Successful Payout" else if (txn.type.contains("Bonus", ignoreCase = true)) "Bonus Reward" else "Task Completion"
            val d = if (isWithdrawal) "💸 ${txn.paymentMethod.ifEmpty { "Wallet" }} Payout" else "🪙 ${txn.type}"
            val s = if (isWithdrawal) {
                val acc = txn.accountNumber.ifEmpty { txn.userPhone }
                "Account: $acc (${txn.status})"
            } else {
                "Coin Reward Credited"
            }
            list.add(
                RecentActivityItem(
                    id = txn.id,
                    type = t,
                    title = d,
                    subtitle = s,
                    amount = txn.amount,
                    status = txn.status,
                    date = txn.date,
                    isCoin = !isWithdrawal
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
                    type = "Approved Proof",
                    title = "✅ ${sub.taskTitle}",
                    subtitle = if (sub.adminNote.isNotEmpty()) "নোট: ${sub.adminNote}" else "মাইক্রো টাস্কের প্রুফ অনুমোদিত হয়েছে",
                    amount = sub.taskReward,
                    status = "Approved",
                    date = sub.submittedAt,
                    isCoin = true
                )
            )
        }
        // Transactions and approved submissions share the date field, so after the descending sort
        // the two sources are interleaved.
        return list.sortedByDescending { it.date }
    }
    var isFetchingRecentActivity by mutableStateOf(false)
        private set

    private val _topEarners = mutableStateOf<List<TopEarnerItem>>(emptyList())
    val topEarners: List<TopEarnerItem> get() {
        // The local ranking is used only while the server leaderboard is empty.
        if (_topEarners.value.isNotEmpty()) return _topEarners.value
        // Local leaderboard fallback: top 10 earners by balance
        return _users.value.filter { !it.isBlocked && it.role != "ADMIN" }
            .sortedByDescending { it.balance }
            .take(10)
            .mapIndexed { index, user ->
                // Mask phone numbers for privacy
                val maskedName = if (user.phone.length >= 10) {
                    user.phone.take(4) + "***" + user.phone.takeLast(3)
                } else {
                    user.phone
                }
                // The index is zero-based, so the first three places get their own labels and
                // places 4 to 10 share one.
                val rankLabel = when (index) {
                    0 -> "👑 Champion"
                    1 -> "🥈 Elite"
                    2 -> "🥉 Pro"
                    else -> "⭐ Top Earner"
                }
                // In this fallback totalEarnings repeats balance and totalWithdrawn is 0, because
                // no withdrawal totals are computed here.
                TopEarnerItem(
                    sq = index + 1,
                    id = user.id,
                    name = user.name,
                    maskedName = maskedName,
                    phone = user.phone,
                    balance = user.balance,
                    totalEarnings = user.balance,
                    totalWithdrawn = 0,
                    tasksCompleted = user.tasksCompleted,
                    approvedMicroTasks = _microTaskSubmissions.value.count { it.userPhone == user.phone && it.status == "Approved" },
                    level = rankLabel
                )
            }
    }
    var isFetchingLeaderboard by mutableStateOf(false)
        private set

    private fun restoreUserSession() {
        val savedPhone = prefs.getString("mlv_saved_phone", null)
        prefs.getString("mlv_saved_password", null)
        // A null or empty saved phone means there is no session, so both login fields are reset.
        if (savedPhone.isNullOrEmpty()) {
            _currentUser.value = null
            isLoggedIn = false
            return
        }
        // If users are already loaded, the session is restored right away without launching a
        // coroutine.
        val user = _users.value.find { it.phone == savedPhone }
        if (user != null) {
            _currentUser.value = user
            isLoggedIn = true
            return
        }
        // Saved account not in the loaded user list yet: wait until it shows up
        viewModelScope.launch {
            // Suspends until a user with the saved phone appears in the users list, takes the
            // first match and ends. Until then isLoggedIn stays false. If no match ever arrives,
            // the coroutine is cancelled with viewModelScope.
            val loaded = snapshotFlow { _users.value.find { it.phone == savedPhone } }.filterNotNull().first()
            _currentUser.value = loaded
            isLoggedIn = true
        }
    }
}
