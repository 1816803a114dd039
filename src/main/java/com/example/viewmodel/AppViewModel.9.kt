package com.example.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.FeedbackItem
import com.example.data.UserAccount
import com.example.data.api.ApiClient
import com.example.data.api.ApiResult
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val _users = mutableStateOf<List<UserAccount>>(emptyList())
    private val _currentUser = mutableStateOf<UserAccount?>(null)
    private val _userFeedbacks = mutableStateOf<List<FeedbackItem>>(emptyList())

    // OTP Verification Request trigger
    fun requestVerifyOtp(phone: String? = currentUser?.phone, otp: String, onResult: (Boolean, String) -> Unit) {
        // The phone default is read at call time; with no phone and no signed-in user, failure is
        // reported without a network call.
        val targetPhone = phone ?: currentUser?.phone ?: return onResult(false, "ফোন নম্বর পাওয়া যায়নি!")
        if (otp.trim().length < 4) {
            return onResult(false, "দয়া করে সঠিক OTP কোড প্রদান করুন!")
        }

        viewModelScope.launch {
            setVerifyingOtp(true)
            val result = ApiClient.verifyOtp(targetPhone, otp)
            setVerifyingOtp(false)

            // A Success carrying false is treated as failure and, not being an Error, gets the
            // fallback message.
            if (result is ApiResult.Success && result.data) {
                // verify success! Update current user and users list
                if (_currentUser.value?.phone == targetPhone) {
                    _currentUser.value = _currentUser.value?.copy(isVerified = true)
                }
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
        val user = currentUser ?: return onResult(false, "প্রথমে একাউন্টে লগইন করুন!")
        if (subject.trim().isBlank() || message.trim().isBlank()) {
            return onResult(false, "বিষয় এবং বিস্তারিত বিবরণ লিখুন!")
        }

        viewModelScope.launch {
            setSubmittingFeedback(true)
            val result = ApiClient.submitFeedback(
                userPhone = user.phone,
                userName = user.name,
                category = category,
                subject = subject,
                message = message
            )
            setSubmittingFeedback(false)

            if (result is ApiResult.Success) {
                // Add the new feedback locally at the top of the list
                val mockFb = FeedbackItem(
                    id = "FB_${System.currentTimeMillis() % 100000}",
                    userPhone = user.phone,
                    userName = user.name,
                    category = category,
                    subject = subject,
                    message = message,
                    status = "Pending",
                    replyMessage = "",
                    createdAt = "Just now",
                    repliedAt = ""
                )
                // The new item goes first, so the list stays newest first.
                _userFeedbacks.value = listOf(mockFb) + _userFeedbacks.value
                onResult(true, result.data)
            } else {
                onResult(false, (result as ApiResult.Error).message)
            }
        }
    }

    fun fetchUserFeedbacks(phone: String? = currentUser?.phone) {
        // With no phone available, nothing is fetched and the list is left as it is.
        val targetPhone = phone ?: currentUser?.phone ?: return
        viewModelScope.launch {
            setFetchingFeedbacks(true)
            val result = ApiClient.fetchUserFeedbacks(targetPhone)
            setFetchingFeedbacks(false)

            if (result is ApiResult.Success) {
                // This replaces the whole list, including items added locally; on failure the old
                // list stays.
                _userFeedbacks.value = result.data
            }
        }
    }
}
