/*
 * Submits a withdrawal by posting method, account number and amount, returning the server message
 * paired with the updated balance, or an Error on rejection or exception.
 */
package com.example.data.api

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun performRequestWithdraw(
    phone: String,
    method: String,
    accountNumber: String,
    amount: Int
): ApiResult<Pair<String, Int>> {
    return try {
        val jsonBody = JSONObject().apply {
            put("action", "request_withdraw")
            put("phone", phone.trim())
            put("method", method)
            put("account_number", accountNumber.trim())
            put("amount", amount)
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
        if (response.isSuccessful && json.optString("status") == "success") {
            val msg = json.optString("message", "Withdrawal submitted!")
            // -1 marks a success response that carried no new_balance, so a body of just status
            // success yields the default message paired with -1.
            val balance = json.optInt("new_balance", -1)
            ApiResult.Success(Pair(msg, balance))
        } else {
            val msg = json.optString("message", "Withdrawal failed.")
            ApiResult.Error(msg)
        }
    } catch (e: Exception) {
        // Failures, including an unparseable body, come back as Error with the exception text.
        ApiResult.Error(e.localizedMessage ?: "Network error submitting withdrawal")
    }
}
