/*
 * Logs in by posting a JSON login action to the shared endpoint on the IO dispatcher and mapping
 * the returned user object into a UserAccount. Rejections, HTTP failures and thrown exceptions all
 * come back as ApiResult.Error.
 */
package com.example.data.api

import android.util.Log
import com.example.data.UserAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun performLogin(phone: String, deviceId: String, pass: String): ApiResult<UserAccount> {
    return withContext(Dispatchers.IO) {
        try {
            val jsonBody = JSONObject().apply {
                put("action", "login")
                put("phone", phone.trim())
                put("password", pass)
                put("device_id", deviceId)
            }
            val request = with(ApiClient) {
                Request.Builder()
                    .url(ApiClient.baseUrl)
                    .post(jsonBody.toString().toRequestBody(ApiClient.JSON_MEDIA))
                    .addSecurityHeaders(phone, deviceId)
                    .build()
            }
            val response = ApiClient.client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            // An empty or non-JSON body makes this constructor throw, so that case ends in the
            // catch block rather than the else branch.
            val json = JSONObject(bodyStr)
            if (response.isSuccessful && json.optString("status") == "success") {
                // is_verified may be boolean or numeric: optBoolean reads true/false values,
                // otherwise the optInt fallback counts only 1, so 1 gives true and 0 gives false.
                val uJson = json.getJSONObject("user")
                // Accounts without a verification flag are treated as verified
                val serverVerified = if (uJson.has("is_verified")) uJson.optBoolean("is_verified", uJson.optInt("is_verified", 0) == 1) else true
                // Defaults to empty, so the role check below sees only the phone the server
                // returns; if the server omits it, the role is USER.
                val accountPhone = uJson.optString("phone", "")
                // The password comes from the input, and missing fields fall back to fixed
                // defaults or to the caller's phone and device id.
                val user = UserAccount(
                    id = uJson.optString("id", "USR1"),
                    name = uJson.optString("name", "User"),
                    phone = uJson.optString("phone", phone),
                    password = pass,
                    referCode = uJson.optString("refer_code", phone),
                    referredBy = uJson.optString("referred_by", ""),
                    deviceId = uJson.optString("device_id", deviceId),
                    balance = uJson.optInt("balance", 0),
                    tasksCompleted = uJson.optInt("tasks_completed", 0),
                    lastBonusTimestamp = uJson.optLong("last_bonus_timestamp", 0L),
                    isBlocked = uJson.optBoolean("is_blocked", false),
                    isVerified = serverVerified,
                    role = if (accountPhone == "01700000000" || accountPhone == "admin") "ADMIN" else "USER"
                )
                ApiResult.Success(user)
            } else {
                val msg = json.optString("message", "Login failed. Check your phone/password.")
                ApiResult.Error(msg)
            }
        } catch (e: Exception) {
            // Any exception, including JSON parsing errors, is logged and returned as an Error
            // carrying its message.
            Log.e("ApiClient", "Login error", e)
            ApiResult.Error(e.localizedMessage ?: "Network error during login")
        }
    }
}
