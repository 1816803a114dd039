package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminConfig
import com.example.data.RecentActivityItem
import com.example.data.TopEarnerItem
import com.example.data.UserAccount
import com.example.data.api.ApiClient
import com.example.data.api.ApiResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences = application.getSharedPreferences("mlv_prefs", Context.MODE_PRIVATE)

    private val deviceId: String = AccountStore.getOrCreateDeviceId(application)

    // ==========================================
    // STATE VARIABLES (Reactive Compose states)
    // ==========================================
    private val _currentUser = mutableStateOf<UserAccount?>(null)

    private val _users = mutableStateOf<List<UserAccount>>(emptyList())

    private val _adminConfig = mutableStateOf(AdminConfig())

    // Tracking local task-specific cooldown progress
    private val _taskCooldowns = mutableStateOf<Map<String, Long>>(emptyMap())

    private val _recentActivities = mutableStateOf<List<RecentActivityItem>>(emptyList())
    private val _topEarners = mutableStateOf<List<TopEarnerItem>>(emptyList())

    // ==========================================
    // COMMUNITY LEADERBOARD ACTIONS
    // ==========================================
    
    fun fetchTopEarners(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            setFetchingLeaderboard(true)
            try {
                val response = ApiClient.fetchTopEarners(10)
                // An empty or failed result leaves the previous list in place instead of clearing
                // it.
                if (response is ApiResult.Success && response.data.isNotEmpty()) {
                    _topEarners.value = response.data
                }
            } catch (e: Exception) {
                // A failed fetch keeps the current list
            } finally {
                // Running in finally clears the loading flag and calls onComplete even after an
                // exception.
                setFetchingLeaderboard(false)
                onComplete?.invoke()
            }
        }
    }

    fun fetchRecentActivities(phone: String? = currentUser?.phone, onComplete: (() -> Unit)? = null) {
        // With no phone given and no logged-in user, nothing is fetched and onComplete is never
        // called.
        val targetPhone = phone ?: currentUser?.phone ?: return
        viewModelScope.launch {
            setFetchingRecentActivity(true)
            try {
                val response = ApiClient.fetchRecentActivities(targetPhone, 30)
                if (response is ApiResult.Success && response.data.isNotEmpty()) {
                    _recentActivities.value = response.data
                }
            } catch (e: Exception) {
                // A failed fetch keeps the current list
            } finally {
                setFetchingRecentActivity(false)
                onComplete?.invoke()
            }
        }
    }

    // Pop-up notice controls
    private fun hasDismissedPopupToday(): Boolean {
        // The date uses the device's local day, so it must match the format written in
        // dismissPopupNotice.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val lastDismissDate = prefs.getString("mlv_popup_dismiss_date", "")
        return lastDismissDate == today
    }

    fun dismissPopupNotice(dontShowAgainToday: Boolean = false) {
        setShowPopupNoticeDialog(false)
        if (dontShowAgainToday) {
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            prefs.edit().putString("mlv_popup_dismiss_date", today).apply()
        }
    }

    // ================= AUTHENTICATION FUNCTIONS =================

    fun registerUser(name: String, phone: String, pass: String, referCode: String, onResult: (Boolean, String) -> Unit) {
        val cleanPhone = phone.trim()
        val cleanName = name.trim()

        // The password is not trimmed, so spaces count as characters.
        if (cleanName.isEmpty() || cleanPhone.isEmpty() || pass.isEmpty()) {
            onResult(false, "সবগুলো ঘর সঠিকভাবে পূরণ করুন!")
            return
        }
        
        val boundDeviceId = prefs.getString("mlv_registered_device_bound", null)
        val registeredPhone = prefs.getString("mlv_registered_phone_bound", null)

        // This only blocks when the stored binding matches this device and names another phone.
        // Re-registering the bound phone falls through to the duplicate check.
        if (boundDeviceId != null && boundDeviceId == deviceId && registeredPhone != cleanPhone) {
            // Only the first four digits of the bound phone are shown.
            onResult(false, "⚠️ এই মোবাইল ডিভাইস দিয়ে ইতিমধ্যে একটি অ্যাকাউন্ট (Phone: ${registeredPhone?.take(4)}***) খোলা রয়েছে! একটি ফোনে সর্বোচ্চ ১টি অ্যাকাউন্ট তৈরি করা যাবে।")
            return
        }

        // Check if phone already exists
        if (_users.value.any { it.phone == cleanPhone }) {
            onResult(false, "এই মোবাইল নম্বরটি ইতিমধ্যে নিবন্ধিত! দয়া করে লগইন করুন।")
            return
        }

        viewModelScope.launch {
            performRegistration(cleanName, cleanPhone, pass, referCode, this@AppViewModel, onResult)
        }
    }

    fun loginUser(phone: String, pass: String, onResult: (Boolean, String) -> Unit) {
        val cleanPhone = phone.trim()
        if (cleanPhone.isEmpty() || pass.isEmpty()) {
            onResult(false, "মোবাইল নম্বর ও পাসওয়ার্ড প্রদান করুন!")
            return
        }

        viewModelScope.launch {
            performLogin(cleanPhone, pass, this@AppViewModel, onResult)
        }
    }

    fun logoutUser() {
        // The user is cleared before the session so that state observers see the logged-out state
        // first.
        _currentUser.value = null
        setLoggedIn(false)
        clearUserSession()
    }

    // ================= TASK & BONUS FUNCTIONAL SYSTEM =================

    /**
     * Checks whether the daily bonus can be claimed now.
     */
    fun canClaimDailyBonus(): Boolean {
        // Bonus timestamps are in seconds, and 0 means no bonus was ever claimed, so the claim is
        // allowed.
        val lastTs = currentUser?.lastBonusTimestamp ?: 0L
        if (lastTs == 0L) return true
        
        val nowSec = System.currentTimeMillis() / 1000L
        val secondsInADay = 24 * 60 * 60
        
        // For example, a claim at 1000 becomes claimable again at 87400, which is 1000 + 86400.
        return (nowSec - lastTs) >= secondsInADay
    }

    /**
     * Calculates live remaining seconds until 24 hours cooldown expires for daily bonus.
     */
    fun getRemainingBonusSeconds(): Long {
        val user = currentUser ?: return 0L
        val lastTs = user.lastBonusTimestamp
        if (lastTs == 0L) return 0L
        
        val nowSec = System.currentTimeMillis() / 1000L
        val secondsInADay = 24 * 60 * 60
        val diff = nowSec - lastTs
        
        // For example, a claim made an hour ago (diff 3600) leaves 86400 − 3600 = 82800 seconds.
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

        // The amount is read before launching, so config changes during the claim do not alter it.
        val bonusAmount = _adminConfig.value.dailyBonusAmount

        viewModelScope.launch {
            performClaimDailyBonus(user, bonusAmount, this@AppViewModel, onResult)
        }
    }

    /**
     * Calculates live remaining seconds until the configured task cooldown has cleared for a card.
     */
    fun getRemainingCooldownSeconds(taskId: Int): Long {
        val user = currentUser ?: return 0L
        // The key joins phone and task id, so cooldowns of different accounts on the same device
        // stay separate.
        val cooldownKey = "${user.phone}_$taskId"
        // A task with no recorded completion has no cooldown.
        val lastCompletedTs = _taskCooldowns.value[cooldownKey] ?: return 0L

        // Despite its name this value is in milliseconds. For example, 5 minutes gives 5 × 60 ×
        // 1000 = 300000.
        val cooldownMinutes = _adminConfig.value.taskCooldownMinutes * 60 * 1000L
        val nowMs = System.currentTimeMillis()
        val diff = nowMs - lastCompletedTs

        return if (diff < cooldownMinutes) {
            (cooldownMinutes - diff) / 1000L
        } else {
            0L
        }
    }

}
