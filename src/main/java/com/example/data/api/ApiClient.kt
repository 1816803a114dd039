/*
 * Wraps each backend command in a suspend function that moves to Dispatchers.IO. It either builds
 * a GET URL with an action query parameter or posts a form whose action field names the command,
 * then runs it synchronously on the shared OkHttp client. Each response body is parsed as a
 * JSONObject, and a call succeeds only when the HTTP status is successful and the JSON status
 * field equals "success"; list endpoints then map every array element to a data item, with a
 * fallback for each missing field. Every other outcome, including thrown network or JSON
 * exceptions, becomes ApiResult.Error with the server's message or a fixed text. Most requests
 * carry signature and timestamp headers from the addSecurityHeaders extension, signed with the
 * user's phone, or with an empty phone for admin and withdraw-method calls.
 */
package com.example.data.api

import com.example.data.FeedbackItem
import com.example.data.MicroTaskSubmissionItem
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

    /**
     * Read each time a request URL is built, so reassigning it sends every later call to the new
     * script; GET actions append their query string to it and POST actions post straight to it.
     */
    var baseUrl: String = "https://backend.example/api.php"

    /**
     * One client serves every call in this object and is reachable internally elsewhere, so its
     * connection pool and timeouts apply to all requests: 12 seconds to connect, 15 to read or
     * write. A timeout surfaces as an IOException, which each call's catch block turns into
     * ApiResult.Error.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * The same headers for a builder passed in, for the request functions outside this object.
     */
    fun addSecurityHeaders(builder: Request.Builder, phone: String = ""): Request.Builder = builder.addSecurityHeaders(phone)

    /**
     * Probes the backend with the get_settings action and no security headers; only the status
     * field is checked, and the settings payload itself is discarded.
     */
    suspend fun testConnection(): ApiResult<String> = withContext(Dispatchers.IO) {
        try {
            // Make an action request to test connection + db query execution
            val url = "$baseUrl?action=get_settings"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            // JSONObject throws on an empty or non-JSON body, such as an HTML error page, and that
            // lands in the catch below, so a reachable server that does not answer in JSON still
            // reports as an error.
            val json = JSONObject(bodyStr)
            // Both checks are needed: a 200 whose status is not success, or a non-2xx response
            // with a JSON body, both go to the else branch and report the server's message.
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
     * Loads the user's feedback threads and maps each element of the feedbacks array to a
     * FeedbackItem.
     */
    suspend fun fetchUserFeedbacks(phone: String): ApiResult<List<FeedbackItem>> = withContext(Dispatchers.IO) {
        try {
            // Only the query string gets the trimmed phone; the signature header and each item's
            // userPhone use the phone exactly as passed.
            val url = baseUrl + "?action=get_user_feedbacks&phone=${phone.trim()}"
            val request = Request.Builder().url(url)
                .addSecurityHeaders(phone)
                .get()
                .build()

            val response = client.newCall(request).execute()
            val bodyText = response.body?.string() ?: ""
            val json = JSONObject(bodyText)

            if (response.isSuccessful && json.optString("status") == "success") {
                // A missing or non-array feedbacks key gives an empty array, so a success without
                // the array returns Success with an empty list rather than an error.
                val arr = json.optJSONArray("feedbacks") ?: JSONArray()
                val list = mutableListOf<FeedbackItem>()
                for (i in 0 until arr.length()) {
                    // getJSONObject throws if an element is not an object, and the whole call then
                    // becomes an Error instead of skipping that element.
                    val obj = arr.getJSONObject(i)
                    // The id is FBDK plus the numeric id, falling back to the array index: id 7
                    // gives FBDK7, and a missing or non-numeric id at index 2 gives FBDK2.
                    // userName is always empty because the response is not read for it.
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
                // Also reached for a non-2xx response whose body is JSON; the server's message is
                // preferred over the fixed text.
                ApiResult.Error(json.optString("message", "Failed to fetch feedbacks"))
            }
        } catch (e: Exception) {
            // localizedMessage can be null, so a fixed text stands in for it.
            ApiResult.Error(e.localizedMessage ?: "Network error fetching feedbacks")
        }
    }

    /**
     * Fetch the micro-task submission history for the current user.
     */
    suspend fun fetchUserMicroTaskHistory(userPhone: String): ApiResult<List<MicroTaskSubmissionItem>> = withContext(Dispatchers.IO) {
        try {
            // Unlike the other phone queries, the phone is not trimmed here, so surrounding spaces
            // go into the URL and the signature alike.
            val url = "$baseUrl?action=get_user_micro_task_history&phone=$userPhone"
            val request = Request.Builder().url(url)
                .addSecurityHeaders(userPhone)
                .get()
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            val json = JSONObject(body)
            if (response.isSuccessful && json.optString("status") == "success") {
        // An absent submissions array yields an empty list, not an error.
        val submArray = json.optJSONArray("submissions") ?: org.json.JSONArray()
        val items = mutableListOf<MicroTaskSubmissionItem>()
        for (i in 0 until submArray.length()) {
            val obj = submArray.getJSONObject(i)
            // Each field falls back when absent: the id to SUB_ plus the index (SUB_0, SUB_1, and
            // so on), taskReward to 50, and userPhone to the phone that was requested.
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

    /**
     * Fetch a single user profile.
     */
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
                // getJSONObject throws when the user object is missing, so a success reply without
                // it ends in the catch as an Error.
                val userJson = json.getJSONObject("user")
                // Missing flag counts as verified; numeric 1 is accepted as true
                val isVerified = if (userJson.has("is_verified")) {
                    // A JSON boolean is used directly; for any other value optBoolean falls back
                    // to optInt, so 1 gives true and 0 gives false, while a missing key is handled
                    // below as true.
                    userJson.optBoolean("is_verified", userJson.optInt("is_verified", 0) == 1)
                } else {
                    true
                }
                // optInt coerces numeric strings, so a balance of "120" becomes 120 and an
                // unparseable value becomes 0; referCode falls back to the phone when the server
                // sends none.
                val user = UserAccount(
                    id = userJson.optString("id", "USR"),
                    name = userJson.optString("name", "User"),
                    phone = userJson.optString("phone", phone),
                    referCode = userJson.optString("refer_code", phone),
                    referredBy = userJson.optString("referred_by", ""),
                    deviceId = userJson.optString("device_id", ""),
                    balance = userJson.optInt("balance", 0),
                    tasksCompleted = userJson.optInt("tasks_completed", 0),
                    lastBonusTimestamp = userJson.optLong("last_bonus_timestamp", 0),
                    dailyStreak = userJson.optInt("daily_streak", 0),
                    createdAt = userJson.optString("created_at", "2026-08-23"),
                    isBlocked = userJson.optBoolean("is_blocked", false),
                    isVerified = isVerified,
                    // The same admin rule as at login, so a profile refresh keeps the admin's role
                    role = if (userJson.optString("phone", phone) == "01700000000") "ADMIN" else "USER"
                )
                ApiResult.Success(user)
            } else {
                ApiResult.Error(json.optString("message", "Failed to refresh profile"))
            }
        } catch (e: Exception) {
            ApiResult.Error(e.localizedMessage ?: "Network error")
        }
    }

    /**
     * Fetch the available withdrawal methods.
     */
    suspend fun fetchWithdrawMethods(): ApiResult<List<WithdrawMethodItem>> = withContext(Dispatchers.IO) {
        try {
            // Takes no phone, so the request is signed with an empty phone.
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
                    // instruction prefers the instructions key, then instruction, then the default
                    // text, while instructions reads only the instructions key; isActive defaults
                    // to true, so a method without the flag is treated as active.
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

    /**
     * Fetch user withdrawal history
     */
    suspend fun fetchWithdrawals(phone: String): ApiResult<List<WithdrawalItem>> = withContext(Dispatchers.IO) {
        try {
            // The trimmed phone goes into the query; the signature and each item's userPhone use
            // it untrimmed.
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
                    // The id is WTH plus the server id read as a string, so both 15 and "15" give
                    // WTH15, and a missing id at index 3 gives WTH3; accountNumber falls back to
                    // the user's phone.
                    list.add(
                        WithdrawalItem(
                            id = "WTH${obj.optString("id", i.toString())}",
                            userPhone = phone,
                            method = obj.optString("method", "bKash"),
                            accountNumber = obj.optString("account_number", phone),
                            amount = obj.optInt("amount", 0),
                            status = obj.optString("status", "Pending"),
                            date = obj.optString("date", "Today")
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

    /**
     * Create Withdrawal Request
     */
    suspend fun requestWithdraw(phone: String, method: String, accountNumber: String, amount: Int): ApiResult<Pair<String, Int>> = withContext(Dispatchers.IO) {
        try {
            // Posted as a form, with the account number under the field name account.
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
                // A success without transaction_id yields an empty id, and without new_balance
                // yields a balance of 0.
                val txId = json.optString("transaction_id", "")
                val newBal = json.optInt("new_balance", 0)
                ApiResult.Success(Pair(txId, newBal))
            } else {
                // rejectedByServer is set only when the server answered but refused, while the
                // catch path leaves it at its default, so a caller can tell a refusal from a
                // failure to reach the server.
                ApiResult.Error(json.optString("message", "Insufficient Coin balance to withdraw."))
                    .copy(rejectedByServer = true)
            }
        } catch (e: Exception) {
            // If the exception has no message, the string template prints null.
            ApiResult.Error("Withdrawal system failed: ${e.localizedMessage}")
        }
    }

    // =========================================================================
    // =========== MICRO-TASK SYSTEM REST INTEGRATION ENDPOINTS ===========
    // =========================================================================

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
            // All three screenshot fields are always posted, so the optional ones arrive as empty
            // values rather than being left out.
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
                // Marked as a server rejection in the same way as a refused withdrawal.
                ApiResult.Error(json.optString("message", "Failed to submit proof on server"))
                    .copy(rejectedByServer = true)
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
        // Admin actions are signed with an empty phone, since no user phone is passed in.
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
                // reward falls back to 0, while new_balance falls back to -1, unlike
                // requestWithdraw, which uses 0 for an absent balance.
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
            // The status filter is URL-encoded, so a value with a space such as "Under Review" is
            // sent as Under+Review; the default "All" passes through unchanged.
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
                    // userPhone falls back to an empty string here, because this admin listing has
                    // no single user to default to.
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

    // =========================================================================
    // =========== OTP, FEEDBACK & TRANSACTION ENDPOINTS ======================
    // =========================================================================

    suspend fun sendOtp(phone: String): ApiResult<String> = withContext(Dispatchers.IO) {
        // Posts send_otp with only the phone; the server's message is passed back as the success
        // value.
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

    /**
     * Same request shape as sendOtp, differing only in the resend_otp action and the fallback
     * texts.
     */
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

    /**
     * Returns Success(true) only; a wrong or expired code comes back as an Error with the server's
     * message, never as Success(false).
     */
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

    /**
     * All fields are posted as given, with no trimming or length check on this side.
     */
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
}

/**
 * Helper to append security headers (X-App-Signature and X-Request-Timestamp)
 * plus the device id (X-Device-Id) when one is given.
 */
internal fun Request.Builder.addSecurityHeaders(phone: String = "", deviceId: String = ""): Request.Builder {
    // The same timestamp is both signed and sent in its header, so the two values always match for
    // one request.
    val ts = System.currentTimeMillis()
    val sig = com.example.util.SecurityManager.generateApiSignature(phone, ts)
    // addHeader appends rather than replaces, so applying this helper twice to one builder sends
    // two of each header.
    this.addHeader("X-App-Signature", sig)
    this.addHeader("X-Request-Timestamp", ts.toString())
    // None of the calls in this object pass a device id, so their requests carry no X-Device-Id
    // header.
    if (deviceId.isNotEmpty()) {
        this.addHeader("X-Device-Id", deviceId)
    }
    return this
}
