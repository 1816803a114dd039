/*
 * Verifies a one-time code for a phone by POSTing both trimmed values as JSON. It returns
 * Success(true) when the server accepts the code. A refused or expired code comes back as an Error
 * with the server's message or the default text, never as Success(false).
 */
package com.example.data.api

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun verifyOtpRequest(phone: String, otp: String): ApiResult<Boolean> {
    return try {
        val jsonBody = JSONObject()
        jsonBody.put("action", "verify_otp")
        jsonBody.put("phone", phone.trim())
        jsonBody.put("otp", otp.trim())

        val request = Request.Builder()
            .url(ApiClient.baseUrl)
            .post(jsonBody.toString().toRequestBody(ApiClient.JSON_MEDIA))
            .addSecurityHeaders(phone)
            .build()

        val response = ApiClient.client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""
        // An empty or unparsable body throws here and is reported through the catch below.
        val respJson = JSONObject(responseBody)

        // Both a 2xx code and a status of "success" are required to accept the code.
        if (response.isSuccessful && respJson.optString("status") == "success") {
            ApiResult.Success(true)
        } else {
            ApiResult.Error(respJson.optString("message", "ভুল ওটিপি অথবা মেয়াদ শেষ হয়ে গেছে"))
        }
    } catch (e: Exception) {
        ApiResult.Error(e.localizedMessage ?: "Network error verifying OTP")
    }
}
