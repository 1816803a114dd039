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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds app-wide state as Compose State and StateFlow. AndroidViewModel supplies the Application,
 * so preferences and network monitoring never hold an Activity context.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    // --- Preferences and Network ---
    private val prefs: SharedPreferences = application.getSharedPreferences("vipear_prefs", Context.MODE_PRIVATE)
    private val networkMonitor = NetworkMonitor(application)
    /**
     * Starts as true, so until a connectivity reading arrives the UI treats the app as online
     * rather than showing an offline state.
     */
    private val _isOnline = MutableStateFlow(true) // Default online
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    // --- Fraud Detection / Device Verification ---
    val deviceId: String
    var isRootDetected by mutableStateOf(false)
    var isEmulatorDetected by mutableStateOf(false)

    // --- General App State ---
    private val _users = mutableStateOf<List<UserAccount>>(emptyList())
    private val _currentUser = mutableStateOf<UserAccount?>(null)
    /**
     * Read-only view; only this class can replace the user through _currentUser. It starts null,
     * so readers must handle no user.
     */
    val currentUser: State<UserAccount?> get() = _currentUser
    var isLoggedIn by mutableStateOf(false)
    var isAdminAuthenticated by mutableStateOf(false)

    /**
     * Starts null, so readers must handle a missing config.
     */
    private val _adminConfig = mutableStateOf<AdminConfig?>(null)
    val adminConfig: State<AdminConfig?> get() = _adminConfig

    // --- Theme Customization ---
    private val _primaryColor = mutableStateOf(Color(0xFF00E676)) // Default Neon Emerald
    val primaryColor: State<Color> get() = _primaryColor

    // --- Connectivity and Sync Indicators ---
    var serverConnectionStatus by mutableStateOf("Connected to Secure Server")
    var isSyncing by mutableStateOf(false)
    var lastSyncMessage by mutableStateOf("Awaiting synchronization...")
    
    // --- Admin Popup Notice ---
    var showPopupNoticeDialog by mutableStateOf(false)
    var popupNoticeTitle by mutableStateOf("")
    var popupNoticeMessage by mutableStateOf("")
    var popupNoticeButton by mutableStateOf("OK")

    // --- Runtime Managed Collections ---
    private val _tasks = mutableStateOf<List<TaskItem>>(emptyList())
    private val _transactions = mutableStateOf<List<TransactionItem>>(emptyList())
    private val _notices = mutableStateOf<List<NoticeItem>>(emptyList())
    private val _withdrawMethods = mutableStateOf<List<WithdrawMethodItem>>(emptyList())
    private val _referredUsers = mutableStateOf<List<ReferredUserItem>>(emptyList())
    private val _userFeedbacks = mutableStateOf<List<FeedbackItem>>(emptyList())

    var isSubmittingFeedback by mutableStateOf(false)
    var isFetchingFeedbacks by mutableStateOf(false)

    // --- OTP Verification State ---
    var isSendingOtp by mutableStateOf(false)
    var isVerifyingOtp by mutableStateOf(false)
    var otpCooldownSeconds by mutableStateOf(0)
    
    // --- Micro-Task States ---
    private val _microTasks = mutableStateOf<List<MicroTaskItem>>(emptyList())
    private val _microTaskSubmissions = mutableStateOf<List<MicroTaskSubmissionItem>>(emptyList())
    /**
     * Compose observes only reassignment of this State, so a change must assign a new map rather
     * than alter the existing one.
     */
    private val _taskCooldowns = mutableStateOf<Map<String, Long>>(mapOf())
    
    // --- Community/Leaderboard Members ---
    val _recentActivities = mutableStateOf<List<RecentActivityItem>>(emptyList())
    var isFetchingRecentActivity by mutableStateOf(false)
    
    val _topEarners = mutableStateOf<List<TopEarnerItem>>(emptyList())
    var isFetchingLeaderboard by mutableStateOf(false)
    
    // --- Referrals and Level Earnings ---
    val _referralsList = mutableStateOf<List<ReferredUserItem>>(emptyList())
    /**
     * This is the same State object as _referralsList, so every write to the backing list shows
     * here at once.
     */
    val referralsList: State<List<ReferredUserItem>> = _referralsList
    
    val _totalLevelEarnings = mutableStateOf(0)
    /**
     * Shares the State object with _totalLevelEarnings and starts at 0.
     */
    val totalLevelEarnings: State<Int> = _totalLevelEarnings
    
    val _isFetchingReferrals = mutableStateOf(false)
    val isFetchingReferrals: State<Boolean> = _isFetchingReferrals

}
