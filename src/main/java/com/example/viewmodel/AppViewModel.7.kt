package com.example.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdminConfig
import com.example.data.MicroTaskItem
import com.example.data.MicroTaskSubmissionItem
import com.example.data.TaskItem
import com.example.data.UserAccount
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("task_pts_preferences", Context.MODE_PRIVATE)

    // Registered users
    private val _users = mutableStateOf<List<UserAccount>>(loadList("users_db", object : TypeToken<List<UserAccount>>() {}, getDefaultUsers()))

    // Currently logged-in user
    private val _currentUser = mutableStateOf<UserAccount?>(null)

    private val _adminConfig = mutableStateOf(AdminConfig())

    private val _tasks = mutableStateOf<List<TaskItem>>(emptyList())

    private val _microTasks = mutableStateOf<List<MicroTaskItem>>(emptyList())

    // Micro task verification queue
    private val _microTaskSubmissions = mutableStateOf<List<MicroTaskSubmissionItem>>(loadList("micro_task_submissions_db", object : TypeToken<List<MicroTaskSubmissionItem>>() {}, emptyList()))

    fun toggleBlockUser(userId: String) {
        _users.value = _users.value.map {
            if (it.id == userId) it.copy(isBlocked = !it.isBlocked) else it
        }
    }

    fun toggleUserBlock(userId: String) = toggleBlockUser(userId)

    fun updateUserBalance(userId: String, newBalance: Int) {
        _users.value = _users.value.map {
            if (it.id == userId) it.copy(balance = maxOf(0, newBalance)) else it
        }
        if (_currentUser.value?.id == userId) {
            _currentUser.value = _currentUser.value?.copy(balance = maxOf(0, newBalance))
        }
    }

    fun approveWithdrawal(txnId: String) = updateWithdrawalStatus(txnId, "Approved")

    fun rejectWithdrawal(txnId: String) = updateWithdrawalStatus(txnId, "Rejected")

    fun addNewTask(task: TaskItem) = addOrEditTask(task)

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

    fun verifyAdminPassword(pin: String): Boolean {
        val validPins = listOf("<ADMIN_PIN_1>", "<ADMIN_PIN_2>", "<ADMIN_PIN_3>")
        if (pin in validPins) {
            adminAuthenticated = true
            return true
        }
        return false
    }
    fun closeAdmin() {
        adminAuthenticated = false
    }

    fun logout() {
        _currentUser.value = null
        loggedIn = false
        prefs.edit().remove("logged_in_phone").apply()
    }

    fun updateThemeColor(hex: String) = updateAdminConfig(_adminConfig.value.copy(primaryColor = hex))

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

        if (isVerificationRequired) {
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
        val submission = MicroTaskSubmissionItem(
            id = submissionId,
            taskId = task.id,
            taskTitle = task.title,
            rewardAmount = task.reward,
            userPhone = user.phone,
            userName = user.name,
            submissionProofText = textProof,
            screenshotUri1 = screenshot1,
            screenshotUri2 = screenshot2,
            screenshotUri3 = screenshot3,
            status = "Pending",
            submissionDate = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()).format(Date())
        )

        _microTaskSubmissions.value = listOf(submission) + _microTaskSubmissions.value

        viewModelScope.launch {
            submitMicroTaskProofCoroutine(task, user, textProof, screenshot1, screenshot2, screenshot3, onResult)
        }
    }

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

    fun toggleMicroTaskActive(taskId: Int) {
        _microTasks.value = _microTasks.value.map {
            if (it.id == taskId) it.copy(isActive = !it.isActive) else it
        }
    }

}
