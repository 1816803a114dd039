package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.MicroTaskItem
import com.example.data.MicroTaskSubmissionItem
import com.example.data.TransactionItem
import com.example.data.UserAccount
import com.example.data.api.ApiClient
import com.example.data.api.ApiResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("mirrorx_prefs", Context.MODE_PRIVATE)

    private val _users = mutableStateOf<List<UserAccount>>(emptyList())

    private val _currentUser = mutableStateOf<UserAccount?>(null)

    private val _transactions = mutableStateOf<List<TransactionItem>>(emptyList())

    private val _microTasks = mutableStateOf<List<MicroTaskItem>>(emptyList())

    private val _microTaskSubmissions = mutableStateOf<List<MicroTaskSubmissionItem>>(emptyList())

    // Admin approves or rejects a micro-task submission
    fun reviewMicroTaskSubmission(submissionId: String, approve: Boolean, adminNote: String, onResult: (Boolean, String) -> Unit) {
        val sub = _microTaskSubmissions.value.find { it.id == submissionId }
        if (sub == null) {
            onResult(false, "সাবমিশন খুঁজে পাওয়া যায়নি!")
            return
        }

        val reviewedTime = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()).format(Date())
        val newStatus = if (approve) "Approved" else "Rejected"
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
                _currentUser.value = _currentUser.value?.copy(
                    balance = (_currentUser.value?.balance ?: 0) + pay,
                    tasksCompleted = (_currentUser.value?.tasksCompleted ?: 0) + 1
                )
            }

            // 2. Update active collection in _users
            val targetUser = _users.value.find { it.phone == targetPhone }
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
                    email = "",
                    fieldId = targetPhone,
                    pin = "",
                    referredBy = "",
                    balance = pay,
                    tasksCompleted = 1,
                    vipExpirationTime = 0L,
                    isSuspended = false,
                    role = "USER"
                )
                _users.value = _users.value + fallbackUser
                // Referee has 1 task complete
                checkLocalReferralMilestone(targetPhone, 1)
            }

            // 4. Append Success transaction to user history
            val newTx = TransactionItem(
                id = "TXN_" + System.currentTimeMillis() % 100000,
                userPhone = targetPhone,
                title = "Micro Task: ${sub.taskTitle}",
                amount = pay,
                date = "Today",
                status = "Success"
            )
            _transactions.value = listOf(newTx) + _transactions.value.filter { it.id != newTx.id }

            // 5. Increment the task's completed worker count
            _microTasks.value = _microTasks.value.map {
                if (it.id == sub.taskId) it.copy(completedWorkers = it.completedWorkers + 1) else it
            }

            viewModelScope.launch {
                microTaskApprovalEffects(sub, note, this@AppViewModel, targetPhone)
            }

            onResult(true, "✅ টাস্ক অনুমোদিত হয়েছে এবং ইউজারের অ্যাকাউন্টে 🪙 +$pay কয়েন যোগ হয়েছে!")
        } else {
            // Reject
            viewModelScope.launch {
                microTaskRejectionEffects(sub, note)
            }
            onResult(true, "❌ টাস্কটি বাতিল (Rejected) করা হয়েছে।")
        }
    }

    fun fetchAdminMicroTaskSubmissions(status: String = "All") {
        viewModelScope.launch {
            loadAdminMicroTaskSubmissions(status, this@AppViewModel)
        }
    }

    fun getPhpBackendUrl(): String = ApiClient.baseUrl

    fun setPhpBackendUrl(value: String) {
        ApiClient.baseUrl = value
        prefs.edit().putString("custom_backend_url", value).apply()
    }

    fun updatePhpBackendUrl(url: String) {
        setPhpBackendUrl(url)
    }

    fun testBackendConnection(onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val res = ApiClient.testConnection()) {
                is ApiResult.Success -> {
                    setServerConnectionStatus("🟢 Connected to ${ApiClient.baseUrl}")
                    onResult(true, "সার্ভার কানেকশন সফল! (200 OK)")
                }
                is ApiResult.Error -> {
                    setServerConnectionStatus("🟡 Offline Mode (Local Fallback)")
                    onResult(false, res.message)
                }
            }
        }
    }

    fun requestSendOtp(phone: String? = getCurrentUser()?.phone, onResult: (Boolean, String) -> Unit) {
        val cleanPhone = phone ?: getCurrentUser()?.phone
        if (cleanPhone == null) {
            onResult(false, "ফোন নম্বর পাওয়া যায়নি!")
            return
        }
        viewModelScope.launch {
            setSendingOtp(true)
            when (val res = ApiClient.sendOtp(cleanPhone)) {
                is ApiResult.Success -> {
                    setSendingOtp(false)
                    onResult(true, res.data)
                }
                is ApiResult.Error -> {
                    setSendingOtp(false)
                    onResult(false, res.message)
                }
            }
        }
    }

    fun requestResendOtp(phone: String? = getCurrentUser()?.phone, onResult: (Boolean, String) -> Unit) {
        val cleanPhone = phone ?: getCurrentUser()?.phone
        if (cleanPhone == null) {
            onResult(false, "ফোন নম্বর পাওয়া যায়নি!")
            return
        }
        viewModelScope.launch {
            setSendingOtp(true)
            when (val res = ApiClient.resendOtp(cleanPhone)) {
                is ApiResult.Success -> {
                    setSendingOtp(false)
                    onResult(true, res.data)
                }
                is ApiResult.Error -> {
                    setSendingOtp(false)
                    onResult(false, res.message)
                }
            }
        }
    }

}
