/*
 * Sends user feedback to the API as a JSON POST through the shared ApiClient and maps the reply to
 * an ApiResult holding the server's message. Every text field is trimmed before it is sent, and
 * any exception in building, sending or parsing ends as an Error.
 */
package com.example.data.api

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun submitFeedbackRequest(phone: String, userName: String, category: String, subject: String, message: String): ApiResult<String> {
    return try {
        val jsonBody = JSONObject()
        jsonBody.put("action", "submit_feedback")
        // The body carries the trimmed phone, but addSecurityHeaders below receives the phone
        // exactly as passed in.
        jsonBody.put("phone", phone.trim())
        jsonBody.put("user_name", userName.trim())
        jsonBody.put("category", category.trim())
        jsonBody.put("subject", subject.trim())
        jsonBody.put("message", message.trim())

        val request = Request.Builder()
            .url(ApiClient.baseUrl)
            .post(jsonBody.toString().toRequestBody(ApiClient.JSON_MEDIA))
            .addSecurityHeaders(phone)
            .build()

        val response = ApiClient.client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""
        // An empty or non-JSON body makes this constructor throw JSONException, which the catch
        // turns into an Error carrying that exception's message.
        val respJson = JSONObject(responseBody)

        // Both checks must pass: an HTTP 200 whose status is "error" and an HTTP 500 whose status
        // is "success" both end as an Error.
        if (response.isSuccessful && respJson.optString("status") == "success") {
            ApiResult.Success(respJson.optString("message", "আপনার মতামত বা অভিযোগ সফলভাবে জমা হয়েছে"))
        } else {
            ApiResult.Error(respJson.optString("message", "মতামত পাঠাতে সমস্যা হয়েছে"))
        }
    } catch (e: Exception) {
        ApiResult.Error(e.localizedMessage ?: "Network error submitting feedback")
    }
}
