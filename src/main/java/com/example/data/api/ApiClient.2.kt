package com.example.data.api

import com.example.data.AdminConfig
import com.example.data.DailyBonusResponse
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
import com.example.data.WithdrawalItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Backend API client for the Offerwall app.
 * Routes commands (login, register, fetch tasks, complete task, withdraw request)
 * to the backend API file (api.php). Any network or parse failure is returned as an Error result.
 */
object ApiClient {
    private const val TAG = "ApiClient"

    var baseUrl: String = "https://backend.example/api.php"

    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Helper to append security headers (X-App-Signature and X-Request-Timestamp)
     * plus the device id (X-Device-Id) when one is given.
     */
    private fun Request.Builder.addSecurityHeaders(phone: String = "", deviceId: String = ""): Request.Builder {
        val ts = System.currentTimeMillis()
        val sig = com.example.util.SecurityManager.generateApiSignature(phone, ts)
        this.addHeader("X-App-Signature", sig)
        this.addHeader("X-Request-Timestamp", ts.toString())
        if (deviceId.isNotEmpty()) {
            this.addHeader("X-Device-Id", deviceId)
        }
        return this
    }

    suspend fun testConnection(): ApiResult<String> = withContext(Dispatchers.IO) {
        try {
            // Make an action request to test connection + db query execution
            val url = "$baseUrl?action=get_settings"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                ApiResult.Success("Production Backend Online! PHP & MySQL Tables Linked.")
            } else {
                ApiResult.Error("Backend Script found, but PHP/MySQL error: ${json.optString("message", "Unknown Error")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("PHP File Missing or Cannot Connect: ${e.localizedMessage}")
        }
    }

    /**
     * Fetch global system configuration and recent active notices.
     */
    suspend fun fetchSettings(): ApiResult<Pair<AdminConfig, List<NoticeItem>>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_settings"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val settingsObj = json.optJSONObject("settings")
                val config = AdminConfig(
                    geminiApiKey = settingsObj?.optString("gemini_api_key", "") ?: "",
                    customPrompt = settingsObj?.optString("system_prompt", "") ?: "",
                    appName = settingsObj?.optString("app_name", "OfferWall Hub") ?: "OfferWall Hub",
                    refRewardCoins = settingsObj?.optInt("referral_reward", 100) ?: 100,
                    minWithdrawal = settingsObj?.optInt("min_withdraw", 1000) ?: 1000,
                    signupBonusCoins = settingsObj?.optInt("signup_bonus", 1000) ?: 1000,
                    dailyLoginBonusCoins = settingsObj?.optInt("daily_login_bonus", 20) ?: 20,
                    dailyAdLimit = settingsObj?.optInt("daily_ad_limit", 50) ?: 50,
                    noticePopupText = settingsObj?.optString("notice_popup_text", "") ?: "",
                    geminiModel = settingsObj?.optString("gemini_model", "gemini-1.5-flash") ?: "gemini-1.5-flash"
                )
                val noticesArray = json.optJSONArray("notices") ?: JSONArray()
                val noticesList = mutableListOf<NoticeItem>()
                for (i in 0 until noticesArray.length()) {
                    val nObj = noticesArray.getJSONObject(i)
                    noticesList.add(
                        NoticeItem(
                            id = nObj.optString("id", "NTC_$i"),
                            title = nObj.optString("title", "System Update"),
                            message = nObj.optString("message", ""),
                            date = nObj.optString("date", "Today"),
                            type = nObj.optString("type", "Info")
                        )
                    )
                }
                ApiResult.Success(Pair(config, noticesList))
            } else {
                ApiResult.Error("Settings retrieval failed: ${json.optString("message", "Unknown Error")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("Network error reading settings table: ${e.localizedMessage}")
        }
    }

    /**
     * Login Action
     * Sends { action: "login", phone: "...", pass: "...", device_id: "..." } and parses latest user stats.
     */
    suspend fun login(phone: String, pass: String, deviceId: String = ""): ApiResult<UserAccount> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "login")
                .add("phone", phone)
                .add("pass", pass)
                .add("device_id", deviceId)
                .build()
            val request = Request.Builder()
                .url(baseUrl)
                .addSecurityHeaders(phone, deviceId)
                .post(formBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val userObj = json.optJSONObject("user") ?: json
                val account = UserAccount(
                    name = userObj.optString("name", "User"),
                    phone = userObj.optString("phone", phone),
                    coins = userObj.optInt("coins", 0),
                    referCode = userObj.optString("refer_code", ""),
                    lastDaily = userObj.optLong("last_daily", 0L),
                    lastAd = userObj.optLong("last_ad", 0L),
                    adsToday = userObj.optInt("ads_today", 0),
                    isBanned = (userObj.optInt("is_banned", 0) == 1),
                    referredBy = userObj.optString("referred_by", ""),
                    referralCount = userObj.optInt("referral_count", 0)
                )
                ApiResult.Success(account)
            } else {
                ApiResult.Error(json.optString("message", "Invalid credentials."))
            }
        } catch (e: Exception) {
            ApiResult.Error("Database error during login: ${e.localizedMessage}")
        }
    }

    /**
     * Register Action
     */
    suspend fun register(name: String, phone: String, pass: String, referCode: String, deviceId: String): ApiResult<UserAccount> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "register")
                .add("name", name)
                .add("phone", phone)
                .add("pass", pass)
                .add("referred_by", referCode)
                .add("device_id", deviceId)
                .build()
            val request = Request.Builder()
                .url(baseUrl)
                .addSecurityHeaders(phone, deviceId)
                .post(formBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val userObj = json.optJSONObject("user") ?: json
                val account = UserAccount(
                    name = userObj.optString("name", name),
                    phone = userObj.optString("phone", phone),
                    coins = userObj.optInt("coins", 1000),
                    referCode = userObj.optString("refer_code", ""),
                    lastDaily = userObj.optLong("last_daily", 0L),
                    lastAd = userObj.optLong("last_ad", 0L),
                    adsToday = userObj.optInt("ads_today", 0),
                    isBanned = (userObj.optInt("is_banned", 0) == 1),
                    referredBy = userObj.optString("referred_by", ""),
                    referralCount = userObj.optInt("referral_count", 0)
                )
                ApiResult.Success(account)
            } else {
                ApiResult.Error(json.optString("message", "Registration error."))
            }
        } catch (e: Exception) {
            ApiResult.Error("Database error during signup: ${e.localizedMessage}")
        }
    }

    /**
     * Fetch a single user profile.
     */
    suspend fun fetchUserProfile(phone: String): ApiResult<UserAccount> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_user_profile&phone=${URLEncoder.encode(phone, "UTF-8")}"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val userObj = json.optJSONObject("user")
                if (userObj != null) {
                    val account = UserAccount(
                        name = userObj.optString("name", "User"),
                        phone = userObj.optString("phone", phone),
                        coins = userObj.optInt("coins", 0),
                        referCode = userObj.optString("refer_code", ""),
                        lastDaily = userObj.optLong("last_daily", 0L),
                        lastAd = userObj.optLong("last_ad", 0L),
                        adsToday = userObj.optInt("ads_today", 0),
                        isBanned = (userObj.optInt("is_banned", 0) == 1),
                        referredBy = userObj.optString("referred_by", ""),
                        referralCount = userObj.optInt("referral_count", 0)
                    )
                    ApiResult.Success(account)
                } else {
                    ApiResult.Error("Backend returned success but missing user data block.")
                }
            } else {
                ApiResult.Error("Profile fetch failed: ${json.optString("message", "Unknown Error")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("Database connection failure: ${e.localizedMessage}")
        }
    }

    /**
     * Fetch server-side active task centers.
     */
    suspend fun fetchTasks(phone: String): ApiResult<List<TaskItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_tasks&phone=${URLEncoder.encode(phone, "UTF-8")}"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val tasksArray = json.optJSONArray("tasks") ?: JSONArray()
                val tasks = mutableListOf<TaskItem>()
                for (i in 0 until tasksArray.length()) {
                    val tObj = tasksArray.getJSONObject(i)
                    tasks.add(
                        TaskItem(
                            id = tObj.optInt("id", i),
                            title = tObj.optString("title", "Exclusive Task"),
                            description = tObj.optString("description", "Follow instructions to claim points."),
                            reward = tObj.optInt("reward", 50),
                            icon = tObj.optString("icon", "🎯"),
                            color = tObj.optString("color", "#673AB7")
                        )
                    )
                }
                ApiResult.Success(tasks)
            } else {
                ApiResult.Error("Task list retrieval failed: ${json.optString("message", "SQL error")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("Task Center offline: ${e.localizedMessage}")
        }
    }

    /**
     * Complete Task Action
     */
    suspend fun completeTask(phone: String, taskId: Int, timeSpentSeconds: Int = 15): ApiResult<Pair<Int, Boolean>> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "complete_task")
                .add("phone", phone)
                .add("task_id", taskId.toString())
                .add("time_spent", timeSpentSeconds.toString())
                .build()
            val request = Request.Builder()
                .url(baseUrl)
                .addSecurityHeaders(phone)
                .post(formBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val newBalance = json.optInt("new_balance", 0)
                val adsTodayIncremented = json.optBoolean("ads_today_incremented", false)
                ApiResult.Success(Pair(newBalance, adsTodayIncremented))
            } else {
                ApiResult.Error(json.optString("message", "Reward credit error. Already claimed?"))
            }
        } catch (e: Exception) {
            ApiResult.Error("Database update failure: ${e.localizedMessage}")
        }
    }

    /**
     * Create Withdrawal Request
     */
    suspend fun requestWithdraw(phone: String, method: String, accountNumber: String, amount: Int): ApiResult<Pair<String, Int>> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "request_withdraw")
                .add("phone", phone)
                .add("method", method)
                .add("account", accountNumber)
                .add("amount", amount.toString())
                .build()
            val request = Request.Builder()
                .url(baseUrl)
                .addSecurityHeaders(phone)
                .post(formBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val txId = json.optString("transaction_id", "")
                val newBal = json.optInt("new_balance", 0)
                ApiResult.Success(Pair(txId, newBal))
            } else {
                ApiResult.Error(json.optString("message", "Insufficient Coin balance to withdraw."))
            }
        } catch (e: Exception) {
            ApiResult.Error("Withdrawal system failed: ${e.localizedMessage}")
        }
    }

    /**
     * Fetch user withdrawal history
     */
    suspend fun fetchWithdrawals(phone: String): ApiResult<List<WithdrawalItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_withdrawals&phone=${URLEncoder.encode(phone, "UTF-8")}"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val array = json.optJSONArray("withdrawals") ?: JSONArray()
                val items = mutableListOf<WithdrawalItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    items.add(
                        WithdrawalItem(
                            id = obj.optString("id", "WD_$i"),
                            type = obj.optString("method", "Paytm"),
                            account = obj.optString("account", ""),
                            coins = obj.optInt("coins", 0),
                            status = obj.optString("status", "Processing"),
                            date = obj.optString("date", "Today")
                        )
                    )
                }
                ApiResult.Success(items)
            } else {
                ApiResult.Error("History query failed: ${json.optString("message", "SQL error")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("History loading failed: ${e.localizedMessage}")
        }
    }

    /**
     * Claim daily check-in bonus
     */
    suspend fun claimDailyBonus(phone: String): ApiResult<DailyBonusResponse> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "daily_bonus")
                .add("phone", phone)
                .build()
            val request = Request.Builder()
                .url(baseUrl)
                .addSecurityHeaders(phone)
                .post(formBody)
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                ApiResult.Success(
                    DailyBonusResponse(
                        bonus = json.optInt("bonus", 0),
                        newBalance = json.optInt("new_balance", 0),
                        timestamp = json.optLong("last_daily", System.currentTimeMillis())
                    )
                )
            } else {
                ApiResult.Error(json.optString("message", "Bonus is already claimed today."))
            }
        } catch (e: Exception) {
            ApiResult.Error("Daily bonus update failed: ${e.localizedMessage}")
        }
    }

    /**
     * Fetch the referral count and the list of referred users.
     */
    suspend fun fetchReferrals(referCode: String): ApiResult<Pair<Int, List<ReferredUserItem>>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_referrals&refer_code=${URLEncoder.encode(referCode, "UTF-8")}"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val count = json.optInt("referral_count", 0)
                val array = json.optJSONArray("referrals") ?: JSONArray()
                val list = mutableListOf<ReferredUserItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        ReferredUserItem(
                            name = obj.optString("name", "User"),
                            phone = obj.optString("phone", ""),
                            registeredDate = obj.optString("date", "Today")
                        )
                    )
                }
                ApiResult.Success(Pair(count, list))
            } else {
                ApiResult.Error("Referrals failed loading: ${json.optString("message", "Unknown Error")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("Friend referrals loading error: ${e.localizedMessage}")
        }
    }

    /**
     * Fetch the available withdrawal methods.
     */
    suspend fun fetchWithdrawMethods(): ApiResult<List<WithdrawMethodItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_withdraw_methods"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val array = json.optJSONArray("methods") ?: JSONArray()
                val methods = mutableListOf<WithdrawMethodItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    methods.add(
                        WithdrawMethodItem(
                            id = obj.optInt("id", i),
                            name = obj.optString("name", "Cash Channel"),
                            minCoins = obj.optInt("min_coins", 1000),
                            rate = obj.optDouble("rate", 1.0),
                            description = obj.optString("description", "Verified hub gateway"),
                            status = obj.optString("status", "Active")
                        )
                    )
                }
                ApiResult.Success(methods)
            } else {
                ApiResult.Error("Gateways fetching error: ${json.optString("message", "SQL Error")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("Gateways API broke: ${e.localizedMessage}")
        }
    }

    // =========================================================================
    // =========== MICRO-TASK SYSTEM REST INTEGRATION ENDPOINTS ===========
    // =========================================================================

    /**
     * Fetch the micro-task list.
     */
    suspend fun fetchMicroTasks(userPhone: String = ""): ApiResult<List<MicroTaskItem>> = withContext(Dispatchers.IO) {
        try {
            val urlBuilder = "$baseUrl?action=get_micro_tasks"
            val url = if (userPhone.isNotEmpty()) "$urlBuilder&phone=${URLEncoder.encode(userPhone, "UTF-8")}" else urlBuilder
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val array = json.optJSONArray("microtasks") ?: JSONArray()
                val tasks = mutableListOf<MicroTaskItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    tasks.add(
                        MicroTaskItem(
                            id = obj.optInt("id", i),
                            title = obj.optString("title", "Micro Task"),
                            description = obj.optString("description", "Perform requested tasks"),
                            icon = obj.optString("icon", "🎯"),
                            reward = obj.optInt("reward", 50),
                            type = obj.optString("type", "MICRO_ACTION"),
                            proofType = Constants.ProofType.fromString(obj.optString("proof_type", "TEXT")),
                            proofInstruction = obj.optString("proof_instruction", "Verify task completion"),
                            googleFormUrl = obj.optString("google_form_url", ""),
                            googleFormFields = obj.optString("google_form_fields", "User Name, Task Proof"),
                            status = obj.optString("status", "Active"),
                            createdAt = obj.optString("created_at", "Today"),
                            submission = null
                        )
                    )
                }
                ApiResult.Success(tasks)
            } else {
                ApiResult.Error("MicroTasks loading error: ${json.optString("message", "Server SQL error")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("MicroTasks loading ERROR: ${e.localizedMessage}")
        }
    }

    /**
     * Submit a proof for a micro-task.
     */
    suspend fun submitMicroTaskProof(
        taskId: Int,
        userPhone: String,
        userName: String,
        textProof: String,
        screenshot1: String,
        screenshot2: String = "",
        screenshot3: String = ""
    ): ApiResult<String> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "submit_proof")
                .add("task_id", taskId.toString())
                .add("user_phone", userPhone)
                .add("user_name", userName)
                .add("text_proof", textProof)
                .add("screenshot1", screenshot1)
                .add("screenshot2", screenshot2)
                .add("screenshot3", screenshot3)
                .build()
            val request = Request.Builder().url(baseUrl).addSecurityHeaders(userPhone).post(formBody).build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                ApiResult.Success(json.optString("message", "Proof submitted successfully!"))
            } else {
                ApiResult.Error(json.optString("message", "Failed to submit proof on server"))
            }
        } catch (e: Exception) {
            ApiResult.Error("Proof submission error: ${e.localizedMessage}")
        }
    }

    /**
     * Admin Action to Approve or Reject a submission.
     */
    suspend fun adminReviewProof(
        submissionId: String,
        status: String, // "Approved" or "Rejected"
        adminNote: String = ""
    ): ApiResult<Triple<String, Int, Int>> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "admin_review_proof")
                .add("submission_id", submissionId)
                .add("status", status)
                .add("admin_note", adminNote)
                .build()
            val request = Request.Builder().url(baseUrl).addSecurityHeaders().post(formBody).build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val msg = json.optString("message", "Proof reviewed successfully")
                val reward = json.optInt("reward", 0)
                val newBal = json.optInt("new_balance", -1)
                ApiResult.Success(Triple(msg, reward, newBal))
            } else {
                ApiResult.Error(json.optString("message", "Failed to review proof on server"))
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Network error reviewing proof")
        }
    }

    /**
     * Admin Action: load submissions of given status or All.
     */
    suspend fun adminFetchMicroTaskSubmissions(status: String = "All"): ApiResult<List<MicroTaskSubmissionItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=admin_get_submissions&status=${URLEncoder.encode(status, "UTF-8")}"
            val request = Request.Builder().url(url).addSecurityHeaders().get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val array = json.optJSONArray("submissions") ?: JSONArray()
                val subs = mutableListOf<MicroTaskSubmissionItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    subs.add(
                        MicroTaskSubmissionItem(
                            id = obj.optString("id", "SUB_$i"),
                            taskId = obj.optInt("task_id", 0),
                            taskTitle = obj.optString("task_title", "Task"),
                            taskReward = obj.optInt("task_reward", 50),
                            userPhone = obj.optString("user_phone", ""),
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
                ApiResult.Success(subs)
            } else {
                ApiResult.Error(json.optString("message", "Failed to load submissions"))
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Network error")
        }
    }

    /**
     * Fetch the micro-task submission history for the current user.
     */
    suspend fun fetchUserMicroTaskHistory(userPhone: String): ApiResult<List<MicroTaskSubmissionItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_user_submissions&phone=${URLEncoder.encode(userPhone, "UTF-8")}"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val array = json.optJSONArray("submissions") ?: JSONArray()
                val subs = mutableListOf<MicroTaskSubmissionItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    subs.add(
                        MicroTaskSubmissionItem(
                            id = obj.optString("id", "USUB_$i"),
                            taskId = obj.optInt("task_id", 0),
                            taskTitle = obj.optString("task_title", "Micro Task"),
                            taskReward = obj.optInt("task_reward", 50),
                            userPhone = userPhone,
                            userName = "",
                            textProof = obj.optString("text_proof", ""),
                            screenshot1 = obj.optString("screenshot1", ""),
                            screenshot2 = "",
                            screenshot3 = "",
                            status = obj.optString("status", "Pending"),
                            adminNote = obj.optString("admin_note", ""),
                            submittedAt = obj.optString("submitted_at", "Today"),
                            reviewedAt = obj.optString("reviewed_at", "")
                        )
                    )
                }
                ApiResult.Success(subs)
            } else {
                ApiResult.Error(json.optString("message", "Loading submission history failed"))
            }
        } catch (e: Exception) {
            ApiResult.Error("Micro-Task History Loading ERROR: ${e.localizedMessage}")
        }
    }

    // =========================================================================
    // =========== LIVE ACTIVITY, TOP EARNERS & RECENT ACTIVITY ENDPOINTS =====
    // =========================================================================

    suspend fun fetchRecentActivities(phone: String, limit: Int = 30): ApiResult<List<RecentActivityItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_recent_activity&limit=$limit&phone=${URLEncoder.encode(phone, "UTF-8")}"
            val request = Request.Builder().url(url).addSecurityHeaders(phone).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val array = json.optJSONArray("activities") ?: JSONArray()
                val list = mutableListOf<RecentActivityItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        RecentActivityItem(
                            id = obj.optInt("id", i),
                            type = obj.optString("type", "TASK"),
                            title = obj.optString("title", "Reward Credit"),
                            description = obj.optString("description", ""),
                            amount = obj.optInt("amount", 50),
                            isPlus = (obj.optInt("is_plus", 1) == 1),
                            timestamp = obj.optString("timestamp", "Today")
                        )
                    )
                }
                ApiResult.Success(list)
            } else {
                ApiResult.Error("Activity loading failed: ${json.optString("message", "Unknown")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("Activity offline: ${e.localizedMessage}")
        }
    }

    suspend fun fetchTopEarners(limit: Int = 10): ApiResult<List<TopEarnerItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_top_earners&limit=$limit"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val array = json.optJSONArray("earners") ?: JSONArray()
                val list = mutableListOf<TopEarnerItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        TopEarnerItem(
                            userId = obj.optString("user_id", "88102"),
                            name = obj.optString("name", "User"),
                            phone = obj.optString("phone", ""),
                            coins = obj.optInt("coins", 0),
                            totalWithdrawn = obj.optInt("total_withdrawn", 0),
                            tasksCompleted = obj.optInt("tasks_completed", 0),
                            referrals = obj.optInt("referrals", 0),
                            rank = obj.optInt("rank", i + 1)
                        )
                    )
                }
                ApiResult.Success(list)
            } else {
                ApiResult.Error("Leaderboard failed: ${json.optString("message", "Unknown")}")
            }
        } catch (e: Exception) {
            ApiResult.Error("Top Earners offline: ${e.localizedMessage}")
        }
    }

    // =========================================================================
    // =========== OTP, FEEDBACK & TRANSACTION ENDPOINTS ======================
    // =========================================================================

    suspend fun sendOtp(phone: String): ApiResult<String> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "send_otp")
                .add("phone", phone)
                .build()
            val request = Request.Builder().url(baseUrl).addSecurityHeaders(phone).post(formBody).build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                ApiResult.Success(json.optString("message", "OTP sent successfully."))
            } else {
                ApiResult.Error(json.optString("message", "Sending OTP failed."))
            }
        } catch (e: Exception) {
            ApiResult.Error("OTP Sending error: ${e.localizedMessage}")
        }
    }

    suspend fun resendOtp(phone: String): ApiResult<String> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "resend_otp")
                .add("phone", phone)
                .build()
            val request = Request.Builder().url(baseUrl).addSecurityHeaders(phone).post(formBody).build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                ApiResult.Success(json.optString("message", "OTP resent successfully."))
            } else {
                ApiResult.Error(json.optString("message", "Resending OTP failed."))
            }
        } catch (e: Exception) {
            ApiResult.Error("Resending OTP error: ${e.localizedMessage}")
        }
    }

    suspend fun verifyOtp(phone: String, otp: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "verify_otp")
                .add("phone", phone)
                .add("otp", otp)
                .build()
            val request = Request.Builder().url(baseUrl).addSecurityHeaders(phone).post(formBody).build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                ApiResult.Success(true)
            } else {
                ApiResult.Error(json.optString("message", "Invalid OTP entered."))
            }
        } catch (e: Exception) {
            ApiResult.Error("Verifying OTP error: ${e.localizedMessage}")
        }
    }

    suspend fun submitFeedback(
        phone: String,
        userName: String,
        category: String,
        subject: String,
        message: String
    ): ApiResult<String> = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .add("action", "submit_feedback")
                .add("phone", phone)
                .add("user_name", userName)
                .add("category", category)
                .add("subject", subject)
                .add("message", message)
                .build()
            val request = Request.Builder().url(baseUrl).addSecurityHeaders(phone).post(formBody).build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                ApiResult.Success(json.optString("message", "Feedback submitted successfully!"))
            } else {
                ApiResult.Error(json.optString("message", "Failed to submit feedback on server"))
            }
        } catch (e: Exception) {
            ApiResult.Error("Feedback submission error: ${e.localizedMessage}")
        }
    }

    suspend fun fetchUserFeedbacks(phone: String): ApiResult<List<FeedbackItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_user_feedbacks&phone=${URLEncoder.encode(phone, "UTF-8")}"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val array = json.optJSONArray("feedbacks") ?: JSONArray()
                val items = mutableListOf<FeedbackItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    items.add(
                        FeedbackItem(
                            id = obj.optString("id", "F_$i"),
                            category = obj.optString("category", "general"),
                            subject = obj.optString("subject", "Feedback"),
                            message = obj.optString("message", ""),
                            revert = obj.optString("revert", ""),
                            statusText = obj.optString("status", "pending"),
                            createdAt = obj.optString("created_at", "Today")
                        )
                    )
                }
                ApiResult.Success(items)
            } else {
                ApiResult.Error(json.optString("message", "Failed to fetch feedback history"))
            }
        } catch (e: Exception) {
            ApiResult.Error("User feedback history fetch error: ${e.localizedMessage}")
        }
    }

    suspend fun fetchTransactions(phone: String): ApiResult<List<TransactionItem>> = withContext(Dispatchers.IO) {
        try {
            val url = "$baseUrl?action=get_transactions&phone=${URLEncoder.encode(phone, "UTF-8")}"
            val request = Request.Builder().url(url).addSecurityHeaders(phone).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val arr = json.optJSONArray("transactions") ?: JSONArray()
                val list = mutableListOf<TransactionItem>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        TransactionItem(
                            id = obj.optInt("id", i),
                            type = obj.optString("type", "other"),
                            title = obj.optString("title", "Transaction"),
                            coins = obj.optInt("coins", 0),
                            statusLabel = obj.optString("status_label", "Success"),
                            date = obj.optString("date", "")
                        )
                    )
                }
                ApiResult.Success(list)
            } else {
                ApiResult.Error(json.optString("message", "Transactions loading failed"))
            }
        } catch (e: Exception) {
            ApiResult.Error("Transaction loading error: ${e.localizedMessage}")
        }
    }
}
