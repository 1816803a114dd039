/*
 * Posts a daily-bonus claim for a phone number and turns the JSON reply into an ApiResult, running
 * on the IO dispatcher. An HTTP 2xx reply with status "success" yields a DailyBonusResponse. Any
 * other reply becomes an error flagged as a server rejection, and exceptions become plain errors.
 */
package com.example.data.api

import com.example.data.DailyBonusResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun claimDailyBonus(phone: String): ApiResult<DailyBonusResponse> = withContext(Dispatchers.IO) {
    try {
        val bodyJson = JSONObject().apply {
            put("action", "claim_daily_bonus")
            put("phone", phone.trim())
        }
        val request = ApiClient.addSecurityHeaders(
            Request.Builder().url(ApiClient.baseUrl).post(bodyJson.toString().toRequestBody(ApiClient.JSON_MEDIA)),
            phone
        ).build()

        // execute() blocks the thread, which is why the body runs inside
        // withContext(Dispatchers.IO). An empty or non-JSON body makes JSONObject throw, so that
        // case lands in the catch below.
        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        val json = JSONObject(body)

        if (response.isSuccessful && json.optString("status") == "success") {
            // Absent fields fall back to defaults, and a newBalance of -1 marks that the server
            // sent no balance.
            val bonusData = DailyBonusResponse(
                isSuccess = true,
                message = json.optString("message", "Daily bonus claimed!"),
                newBalance = json.optInt("new_balance", -1),
                earnedCoins = json.optInt("bonus", 10),
                streak = json.optInt("streak", 1),
                remainingSeconds = json.optLong("remaining_bonus_seconds", 86400L)
            )
            ApiResult.Success(bonusData)
        } else {
            json.optLong("remaining_seconds", 0L)
            ApiResult.Error(
                json.optString("message", "Daily bonus already claimed or cooldown active.")
            ).copy(rejectedByServer = true)
        }
    } catch (e: Exception) {
        ApiResult.Error(e.localizedMessage ?: "Network error claiming bonus")
    }
}
