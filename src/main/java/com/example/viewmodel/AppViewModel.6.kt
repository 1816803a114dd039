package com.example.viewmodel

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminConfig
import com.example.data.NoticeItem
import com.example.data.ReferredUserItem
import com.example.data.TaskItem
import com.example.data.TransactionItem
import com.example.data.UserAccount
import com.example.data.WithdrawMethodItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal val _users = mutableStateOf<List<UserAccount>>(emptyList())
    internal val _currentUser = mutableStateOf<UserAccount?>(null)
    internal val _adminConfig = mutableStateOf(AdminConfig())
    private val _primaryColor = mutableStateOf(androidx.compose.ui.graphics.Color(0xFF4F46E5))
    private val _tasks = mutableStateOf<List<TaskItem>>(emptyList())
    internal val _transactions = mutableStateOf<List<TransactionItem>>(emptyList())
    private val _notices = mutableStateOf<List<NoticeItem>>(emptyList())
    private val _withdrawMethods = mutableStateOf<List<WithdrawMethodItem>>(emptyList())

    val referralsList: State<List<ReferredUserItem>> = mutableStateOf(emptyList())
    val totalLevelEarnings: State<Int> = mutableStateOf(0)
    internal val _isFetchingReferrals = mutableStateOf(false)
    val isFetchingReferrals: State<Boolean> = _isFetchingReferrals

    fun completeTask(taskId: Int, timeSpentSeconds: Int, onResult: (Boolean, String) -> Unit) {
        val currentUser = this.currentUser ?: run {
            onResult(false, "প্রথমে একাউন্টে লগইন করুন!")
            return
        }
        if (isVerificationRequired) {
            onResult(false, "⚠️ আপনার মোবাইল নম্বর ভেরিফাই করা নেই! কাজ করার আগে ওটিপি দিয়ে নম্বর ভেরিফাই করুন।")
            return
        }
        val task = _tasks.value.find { it.id == taskId } ?: run {
            onResult(false, "টাস্ক খুঁজে পাওয়া যায়নি!")
            return
        }

        if (timeSpentSeconds < task.durationSeconds - 2) {
            onResult(false, "⚠️ টাস্কটি সম্পন্ন করার জন্য নির্ধারিত সময় অপেক্ষা করুন!")
            return
        }

        val cooldownRemain = getRemainingCooldownSeconds(taskId)
        if (cooldownRemain > 0) {
            val remainingMins = cooldownRemain / 60
            onResult(false, "দয়া করে এই টাস্কটি করার আগে $remainingMins মিনিট অপেক্ষা করুন।")
            return
        }

        val rewardAmount = task.reward

        viewModelScope.launch {
            try {
                val updatedUser = currentUser.copy(
                    tasksDoneByUser = currentUser.tasksDoneByUser + 1,
                    balance = currentUser.balance + rewardAmount
                )
                _users.value = _users.value.map { if (it.id == currentUser.id) updatedUser else it }
                _currentUser.value = updatedUser
                _transactions.value = listOf(
                    TransactionItem(
                        id = "TXN" + System.currentTimeMillis() % 10000L,
                        userPhone = currentUser.phone,
                        type = "Task Reward",
                        coins = rewardAmount,
                        dateStr = "Today",
                        status = "Success"
                    )
                ) + _transactions.value
                checkLocalReferralMilestone(currentUser.phone, updatedUser.tasksDoneByUser)

                onResult(true, "🎉 অভিনন্দন! আপনার একাউন্টে +$rewardAmount কয়েন যুক্ত হয়েছে।")
            } catch (e: Exception) {
                onResult(false, "❌ সিস্টেম সমস্যার জন্য কয়েন যুক্ত করা যায়নি, আবার চেষ্টা করুন।")
            }
        }
    }

    // Credits the referrer once the referee has done the required number of tasks.
    internal fun checkLocalReferralMilestone(refereePhone: String, tasksDone: Int) {
        val requiredTasks = _adminConfig.value.requiredReferralTasks
        if (tasksDone >= requiredTasks) {
            val referee = _users.value.find { it.phone == refereePhone } ?: return
            val referrerPhone = referee.referredBy
            if (referrerPhone.isNotEmpty()) {
                val referrer = _users.value.find { it.phone == referrerPhone || it.referCode == referrerPhone } ?: return
                val bonusAmt = _adminConfig.value.referrerBonus
                val updatedReferrer = referrer.copy(balance = referrer.balance + bonusAmt)
                _users.value = _users.value.map { if (it.id == referrer.id) updatedReferrer else it }
                _transactions.value = listOf(
                    TransactionItem(
                        id = "TXN" + System.currentTimeMillis() % 10000L,
                        userPhone = referrer.phone,
                        type = "Referral Bonus",
                        coins = bonusAmt,
                        dateStr = "Today",
                        status = "Success"
                    )
                ) + _transactions.value
            }
        }
    }

    fun fetchReferrals() {
        val user = currentUser ?: return
        val userPhone = user.phone ?: return
        if (_isFetchingReferrals.value) return
        _isFetchingReferrals.value = true

        viewModelScope.launch {
            try {
                val mappedList = _users.value
                    .filter { it.referredBy == userPhone }
                    .map {
                        ReferredUserItem(
                            id = it.id,
                            name = it.name,
                            phone = it.phone,
                            joinDate = "Today",
                            tasksDone = it.tasksDoneByUser
                        )
                    }
                (referralsList as MutableState<List<ReferredUserItem>>).value = mappedList

                val earnings = _transactions.value
                    .filter { it.userPhone == userPhone && it.type == "Referral Bonus" }
                    .sumOf { it.coins }
                (totalLevelEarnings as MutableState<Int>).value = earnings
            } catch (_: Exception) {
            } finally {
                _isFetchingReferrals.value = false
            }
        }
    }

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
        if (isVerificationRequired) {
            onResult(false, "⚠️ আপনার মোবাইল নম্বর ভেরিফাই করা নেই! টাকা উত্তোলনের পূর্বে ওটিপি দিয়ে নম্বর ভেরিফাই করুন।")
            return
        }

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
        if (accountNumber.trim().length < 6) {
            onResult(false, "সঠিক পেমেন্ট অ্যাকাউন্ট নম্বর বা ওয়ালেট আইডি প্রদান করুন!")
            return
        }

        val convertedAmount = String.format(Locale.US, "%.2f", (coins.toDouble() / maxOf(1, rate)) * taka)

        viewModelScope.launch {
            try {
                val updatedUser = user.copy(balance = user.balance - coins)
                _users.value = _users.value.map { if (it.id == user.id) updatedUser else it }
                _currentUser.value = updatedUser
                _transactions.value = listOf(
                    TransactionItem(
                        id = "TXN" + System.currentTimeMillis() % 10000L,
                        userPhone = user.phone,
                        type = "Withdrawal",
                        coins = -coins,
                        dateStr = "Today",
                        status = "Pending",
                        paymentDetails = "$methodSafe: $accountNumber",
                        withdrawalAmountTaka = "$symbol$convertedAmount"
                    )
                ) + _transactions.value

                onResult(true, "✅ আপনার উত্তোলন সফল হয়েছে!")
            } catch (e: Exception) {
                onResult(false, "❌ উত্তোলনের সময় সমস্যা হয়েছে।")
            }
        }
    }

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

    fun deleteWithdrawMethod(methodId: String) {
        _withdrawMethods.value = _withdrawMethods.value.filter { it.id != methodId }
    }

    fun toggleWithdrawMethodActive(methodId: String) {
        _withdrawMethods.value = _withdrawMethods.value.map {
            if (it.id == methodId) it.copy(isActive = !it.isActive) else it
        }
    }

    fun authenticateAdmin(phone: String, pass: String): Boolean {
        val valid = (phone == "01700000000" && pass == "admin") ||
                (phone == "01800000000" && pass == "admin123")
        if (valid) {
            setAdminAuthenticated(true)
            return true
        }
        return false
    }

    fun updateAdminConfig(newConfig: AdminConfig) {
        _adminConfig.value = newConfig
        try {
            _primaryColor.value = androidx.compose.ui.graphics.Color(
                android.graphics.Color.parseColor(newConfig.primaryColorHex)
            )
        } catch (_: Exception) {}
    }

    fun updateWithdrawalStatus(txnId: String, newStatus: String) {
        _transactions.value = _transactions.value.map {
            if (it.id == txnId) it.copy(status = newStatus) else it
        }
    }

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

    fun deleteTask(taskId: Int) {
        _tasks.value = _tasks.value.filter { it.id != taskId }
    }

    fun addNotice(title: String, content: String) {
        val newId = (_notices.value.maxOfOrNull { it.id } ?: 0) + 1
        val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val newNotice = NoticeItem(id = newId, title = title, content = content, date = dateStr)
        _notices.value = listOf(newNotice) + _notices.value
    }

    fun deleteNotice(id: Int) {
        _notices.value = _notices.value.filter { it.id != id }
    }

    fun adjustUserBalance(userId: String, amountDelta: Int) {
        _users.value = _users.value.map {
            if (it.id == userId) it.copy(balance = maxOf(0, it.balance + amountDelta)) else it
        }
        if (_currentUser.value?.id == userId) {
            _currentUser.value = _currentUser.value?.copy(balance = maxOf(0, (_currentUser.value?.balance ?: 0) + amountDelta))
        }
    }
}
