/*
 * Asks the server to resend an OTP to the trimmed phone and returns the server's message, falling
 * back to fixed messages when it gives none.
 */
package com.example.data.api

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun performResendOtp(phone: String): ApiResult<String> {
    return try {
        val jsonBody = JSONObject().apply {
            put("action", "resend_otp")
            put("phone", phone.trim())
        }
        val request = with(ApiClient) {
            Request.Builder()
                .url(ApiClient.baseUrl)
                .post(jsonBody.toString().toRequestBody(ApiClient.JSON_MEDIA))
                .addSecurityHeaders(phone)
                .build()
        }
        val response = ApiClient.client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: ""
        val json = JSONObject(bodyStr)
        // Success needs both an HTTP 2xx and status "success"; a 2xx with any other status goes to
        // the error branch.
        if (response.isSuccessful && json.optString("status") == "success") {
            ApiResult.Success(json.optString("message", "নতুন OTP কোড সফলভাবে পাঠানো হয়েছে"))
        } else {
            ApiResult.Error(json.optString("message", "OTP পুনরায় পাঠাতে ব্যর্থ হয়েছে"))
        }
    } catch (e: Exception) {
        // Exceptions, such as an empty body failing to parse, become an Error.
        ApiResult.Error(e.localizedMessage ?: "Network error resending OTP")
    }
}
