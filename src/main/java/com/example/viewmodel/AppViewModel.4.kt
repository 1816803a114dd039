package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminConfig
import com.example.data.NoticeItem
import com.example.data.ReferredUserItem
import com.example.data.TaskItem
import com.example.data.TransactionItem
import com.example.data.UserAccount
import com.example.data.WithdrawMethodItem
import com.example.data.api.ApiClient
import com.example.data.api.ApiResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("mlv_prefs", Context.MODE_PRIVATE)
    private val _currentUser: MutableState<UserAccount?> = mutableStateOf(null)
    private val _adminConfig: MutableState<AdminConfig> = mutableStateOf(AdminConfig())
    private val _primaryColor: MutableState<Color> = mutableStateOf(Color(0xFF6200EE))
    private val _tasks: MutableState<List<TaskItem>> = mutableStateOf(emptyList())
    private val _transactions: MutableState<List<TransactionItem>> = mutableStateOf(emptyList())
    private val _notices: MutableState<List<NoticeItem>> = mutableStateOf(emptyList())
    private val _withdrawMethods: MutableState<List<WithdrawMethodItem>> = mutableStateOf(emptyList())
    private val _referredUsers: MutableState<List<ReferredUserItem>> = mutableStateOf(emptyList())
    private val _totalLevelEarnings: MutableState<Int> = mutableStateOf(0)

    private fun saveUserSession(phone: String, pass: String) {
        prefs.edit().putString("mlv_saved_phone", phone).putString("mlv_saved_password", pass).apply()
    }

    private fun clearUserSession() {
        prefs.edit().remove("mlv_saved_phone").remove("mlv_saved_password").apply()
    }

    // ---------------- DATA SYNC WITH BACKEND ----------------

    // Reload all data from server
    fun syncWithBackend(onComplete: ((Boolean) -> Unit)? = null) {
        viewModelScope.launch {
            setSyncing(true)
            try {
                // 1. Fetch Settings & Notices
                val settingsResult = ApiClient.fetchSettings()
                if (settingsResult is ApiResult.Success) {
                    val (fetchedAdmin, fetchedNotices) = settingsResult.data
                    _adminConfig.value = fetchedAdmin
                    setPopupNoticeTitle(fetchedAdmin.popupNoticeTitle)
                    setPopupNoticeMessage(fetchedAdmin.popupNoticeMessage)
                    setPopupNoticeButton(fetchedAdmin.popupNoticeButton)
                    if (fetchedAdmin.popupNoticeEnabled && !hasDismissedPopupToday()) {
                        setShowPopupNoticeDialog(true)
                    }
                    try {
                        _primaryColor.value = Color(android.graphics.Color.parseColor(fetchedAdmin.primaryColorHex))
                    } catch (e: Exception) {}
                    if (fetchedNotices.isNotEmpty()) {
                        _notices.value = fetchedNotices
                    }
                    setServerConnectionStatus("🟢 Server Connected (sync.host.example)")
                } else {
                    setServerConnectionStatus("🟡 Offline Mode (Local DB Active)")
                }

                // 2. Fetch user stats & profile
                val phone = currentUser?.phone
                // Per-user data is only fetched when a phone number is known
                if (!phone.isNullOrEmpty()) {
                    val userResult = ApiClient.fetchUserProfile(phone)
                    if (userResult is ApiResult.Success) {
                        _currentUser.value = userResult.data
                    }

                    // 3. Fetch Tasks
                    val tasksResult = ApiClient.fetchTasks(phone)
                    if (tasksResult is ApiResult.Success && tasksResult.data.isNotEmpty()) {
                        _tasks.value = tasksResult.data
                    }

                    // 4. Fetch Transactions
                    val txnsResult = ApiClient.fetchTransactions(phone)
                    if (txnsResult is ApiResult.Success && txnsResult.data.isNotEmpty()) {
                        _transactions.value = txnsResult.data
                    } else {
                        // No transactions returned: rebuild withdraw entries from the withdrawal history
                        val withResult = ApiClient.fetchWithdrawals(phone)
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
                    if (referralsResult is ApiResult.Success) {
                        _referredUsers.value = referralsResult.data.second
                        _totalLevelEarnings.value = referralsResult.data.first
                    }
                }

                // 6. Fetch Payout Methods
                val methodsResult = ApiClient.fetchWithdrawMethods()
                if (methodsResult is ApiResult.Success && methodsResult.data.isNotEmpty()) {
                    _withdrawMethods.value = methodsResult.data
                }

                // Fetch leaderboard & recent activity
                fetchTopEarners()
                if (!phone.isNullOrEmpty()) {
                    fetchRecentActivities(phone)
                }

                setLastSyncMessage("Synced at " + SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(Date()))
                onComplete?.invoke(true)
            } catch (e: Exception) {
                setServerConnectionStatus("🔴 Connection Error: ${e.message}")
                onComplete?.invoke(false)
            } finally {
                setSyncing(false)
            }
        }
    }

}
