package com.example.data.api

import com.example.data.FeedbackItem
import com.example.data.MicroTaskSubmissionItem
import com.example.data.UserAccount
import com.example.data.WithdrawMethodItem
import com.example.data.WithdrawalItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    suspend fun fetchUserFeedbacks(phone: String): ApiResult<List<FeedbackItem>> = withContext(Dispatchers.IO) {
        try {
            val url = baseUrl + "?action=get_user_feedbacks&phone=${phone.trim()}"
            val request = Request.Builder().url(url)
                .addSecurityHeaders(phone)
                .get()
                .build()

            val response = client.newCall(request).execute()
            val bodyText = response.body?.string() ?: ""
            val json = JSONObject(bodyText)

            if (response.isSuccessful && json.optString("status") == "success") {
                val arr = json.optJSONArray("feedbacks") ?: JSONArray()
                val list = mutableListOf<FeedbackItem>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        FeedbackItem(
                            id = "FBDK${obj.optInt("id", i)}",
                            userPhone = phone,
                            userName = "",
                            category = obj.optString("category", "Suggestion"),
                            subject = obj.optString("subject", ""),
                            message = obj.optString("message", ""),
                            status = obj.optString("status", "Pending"),
                            adminReply = obj.optString("admin_reply", ""),
                            createdAt = obj.optString("created_at", "Today"),
                            repliedAt = obj.optString("replied_at", "")
                        )
                    )
                }
                ApiResult.Success(list)
            } else {
                ApiResult.Error(json.optString("message", "Failed to fetch feedbacks"))
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Network error fetching feedbacks")
        }
    }

    suspend fun fetchUserMicroTaskHistory(userPhone: String): ApiResult<List<MicroTaskSubmissionItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_user_micro_task_history&phone=$userPhone"
            val request = Request.Builder().url(url)
                .addSecurityHeaders(userPhone)
                .get()
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            val json = JSONObject(body)
            if (response.isSuccessful && json.optString("status") == "success") {
        val submArray = json.optJSONArray("submissions") ?: org.json.JSONArray()
        val items = mutableListOf<MicroTaskSubmissionItem>()
        for (i in 0 until submArray.length()) {
            val obj = submArray.getJSONObject(i)
            items.add(
                MicroTaskSubmissionItem(
                    id = obj.optString("id", "SUB_$i"),
                    taskId = obj.optInt("task_id", 0),
                    taskTitle = obj.optString("task_title", "Task"),
                    taskReward = obj.optInt("task_reward", 50),
                    userPhone = obj.optString("user_phone", userPhone),
                    userName = obj.optString("user_name", ""),
                    textProof = obj.optString("text_proof", ""),
                    screenshot1 = obj.optString("screenshot1", ""),
                    screenshot2 = obj.optString("screenshot2", ""),
                    screenshot3 = obj.optString("screenshot3", ""),
                    status = obj.optString("status", "Pending"),
                    adminNote = obj.optString("admin_note", ""),
                    submittedAt = obj.optString("submitted_at", "Today"),
                    reviewedAt = obj.optString("reviewed_at", "")
                )
            )
        }
                ApiResult.Success(items)
            } else {
                ApiResult.Error(json.optString("message", "Failed to load submissions"))
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Network error")
        }
    }

    suspend fun fetchUserProfile(phone: String): ApiResult<UserAccount> = withContext(Dispatchers.IO) {
        try {
            val url = baseUrl + "?action=get_user&phone=${phone.trim()}"
            val request = Request.Builder().url(url)
                .addSecurityHeaders(phone)
                .get()
                .build()

            val response = client.newCall(request).execute()
            val bodyString = response.body?.string() ?: ""
            val json = JSONObject(bodyString)

            if (response.isSuccessful && json.optString("status") == "success") {
                val userJson = json.getJSONObject("user")
                // Missing flag counts as verified; numeric 1 is accepted as true
                val isVerified = if (userJson.has("is_verified")) {
                    userJson.optBoolean("is_verified", userJson.optInt("is_verified", 0) == 1)
                } else {
                    true
                }
                val user = UserAccount(
                    id = userJson.optString("id", "USR"),
                    name = userJson.optString("name", "User"),
                    phone = userJson.optString("phone", phone),
                    email = "",
                    referCode = userJson.optString("refer_code", phone),
                    referredBy = userJson.optString("referred_by", ""),
                    deviceId = userJson.optString("device_id", ""),
                    balance = userJson.optInt("balance", 0),
                    tasksCompleted = userJson.optInt("tasks_completed", 0),
                    lastDailyBonusMs = userJson.optLong("last_bonus_timestamp", 0),
                    isBlocked = userJson.optBoolean("is_blocked", false),
                    isVerified = isVerified,
                    role = "USER"
                )
                ApiResult.Success(user)
            } else {
                ApiResult.Error(json.optString("message", "Failed to refresh profile"))
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Network error")
        }
    }

    suspend fun fetchWithdrawMethods(): ApiResult<List<WithdrawMethodItem>> = withContext(Dispatchers.IO) {
        try {
            val url = baseUrl + "?action=get_withdraw_methods"
            val request = Request.Builder().url(url).addSecurityHeaders().get().build()

            val response = client.newCall(request).execute()
            val bodyText = response.body?.string() ?: ""
            val json = JSONObject(bodyText)

            if (response.isSuccessful && json.optString("status") == "success") {
                val arr = json.optJSONArray("methods") ?: JSONArray()
                val list = mutableListOf<WithdrawMethodItem>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        WithdrawMethodItem(
                            id = obj.optString("id", "MTH_$i"),
                            name = obj.optString("name", "bKash"),
                            category = obj.optString("category", "Mobile Banking"),
                            minCoins = obj.optInt("min_coins", 500),
                            coinRate = obj.optInt("coin_rate", 100),
                            takaAmount = obj.optDouble("taka_amount", 1.0),
                            currencySymbol = obj.optString("currency_symbol", "৳"),
                            accountHint = obj.optString("account_hint", "Account Number"),
                            accountType = obj.optString("account_type", "Personal"),
                            instruction = obj.optString("instructions", obj.optString("instruction", "Processing time 1-24h")),
                            instructions = obj.optString("instructions", "Processing time 1-24h"),
                            isActive = obj.optBoolean("is_active", true)
                        )
                    )
                }
                ApiResult.Success(list)
            } else {
                ApiResult.Error(json.optString("message", "Failed to load methods"))
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Network error")
        }
    }

    suspend fun fetchWithdrawals(phone: String): ApiResult<List<WithdrawalItem>> = withContext(Dispatchers.IO) {
        try {
            val url = baseUrl + "?action=get_withdrawals&phone=${phone.trim()}"
            val request = Request.Builder().url(url)
                .addSecurityHeaders(phone)
                .get()
                .build()

            val response = client.newCall(request).execute()
            val bodyText = response.body?.string() ?: ""
            val json = JSONObject(bodyText)

            if (response.isSuccessful && json.optString("status") == "success") {
                val arr = json.optJSONArray("withdrawals") ?: JSONArray()
                val list = mutableListOf<WithdrawalItem>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        WithdrawalItem(
                            id = "WTH${obj.optString("id", i.toString())}",
                            userPhone = phone,
                            method = obj.optString("method", "bKash"),
                            accountNumber = obj.optString("account_number", phone),
                            coinsAmount = obj.optInt("amount", 0),
                            status = obj.optString("status", "Pending"),
                            createdAt = obj.optString("date", "Today")
                        )
                    )
                }
                ApiResult.Success(list)
            } else {
                ApiResult.Error(json.optString("message", "Failed to fetch withdrawals"))
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Network error fetching withdrawals")
        }
    }

}
