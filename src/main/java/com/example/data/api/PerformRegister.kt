/*
 * Registers a new account by posting name, phone, password, referral code and device id on the IO
 * dispatcher, returning the created UserAccount. Unlike login, a missing is_verified flag means
 * unverified, and server rejections are marked rejectedByServer so callers can tell them apart
 * from exceptions.
 */
package com.example.data.api

import android.util.Log
import com.example.data.UserAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun performRegister(phone: String, deviceId: String, name: String, pass: String, referCode: String): ApiResult<UserAccount> {
    return withContext(Dispatchers.IO) {
        try {
            val jsonBody = JSONObject().apply {
                put("action", "register")
                put("name", name.trim())
                put("phone", phone.trim())
                put("password", pass)
                put("refer_code", referCode.trim())
                put("device_id", deviceId)
            }
            // with(ApiClient) makes ApiClient the receiver so its addSecurityHeaders builder
            // extension is callable here.
            val request = with(ApiClient) {
                Request.Builder()
                    .url(ApiClient.baseUrl)
                    .post(jsonBody.toString().toRequestBody(ApiClient.JSON_MEDIA))
                    .addSecurityHeaders(phone, deviceId)
                    .build()
            }
            val response = ApiClient.client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                val uJson = json.getJSONObject("user")
                // A missing is_verified flag yields false here, the opposite of login; numeric 1
                // still counts as verified.
                val serverVerified = if (uJson.has("is_verified")) uJson.optBoolean("is_verified", uJson.optInt("is_verified", 0) == 1) else false
                // Fields the response omits fall back to the request: referredBy to the referral
                // code sent and balance to 20, while device id, task count, bonus time and role
                // are always set locally.
                val user = UserAccount(
                    id = uJson.optString("id", "USR1"),
                    name = uJson.optString("name", name),
                    phone = uJson.optString("phone", phone),
                    password = pass,
                    referCode = uJson.optString("refer_code", phone),
                    referredBy = uJson.optString("referred_by", referCode),
                    deviceId = deviceId,
                    balance = uJson.optInt("balance", 20),
                    tasksCompleted = 0,
                    lastBonusTimestamp = 0L,
                    isBlocked = uJson.optBoolean("is_blocked", false),
                    isVerified = serverVerified,
                    role = "USER"
                )
                ApiResult.Success(user)
            } else {
                val msg = json.optString("message", "Registration failed.")
                // Only this branch sets rejectedByServer; the catch below returns an Error without
                // that copy.
                ApiResult.Error(msg)
                    .copy(rejectedByServer = true)
            }
        } catch (e: Exception) {
            Log.e("ApiClient", "Register error", e)
            ApiResult.Error(e.localizedMessage ?: "Network error during registration")
        }
    }
}
