/*
 * Reports a finished task with its time spent and returns the new balance paired with whether a
 * referral milestone was unlocked. Building the request, the blocking execute and the parsing all
 * run on the IO dispatcher, with the same success check as the other calls here.
 */
package com.example.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ApiClient.completeTask(
    phone: String,
    taskId: Int,
    timeSpentSeconds: Int
): ApiResult<Pair<Int, Boolean>> = withContext(Dispatchers.IO) {
    try {
        val bodyJson = JSONObject().apply {
            put("action", "complete_task")
            put("phone", phone.trim())
            put("task_id", taskId)
            put("time_spent_seconds", timeSpentSeconds)
        }
        val request = ApiClient.addSecurityHeaders(
            Request.Builder().url(ApiClient.baseUrl).post(bodyJson.toString().toRequestBody(ApiClient.JSON_MEDIA)),
            phone
        ).build()

        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        val json = JSONObject(body)

        // Both HTTP success and status "success" are required, so a 2xx reply carrying any other
        // status still counts as a rejection.
        if (response.isSuccessful && json.optString("status") == "success") {
            val newBalance = json.optInt("new_balance", -1)
            val milestoneUnlocked = json.optBoolean("referral_milestone_unlocked", false)
            ApiResult.Success(Pair(newBalance, milestoneUnlocked))
        } else {
            // rejectedByServer marks a refusal by the server, while the catch path below leaves
            // that flag unset.
            ApiResult.Error(json.optString("message", "Task completion rejected by server."))
                .copy(rejectedByServer = true)
        }
    } catch (e: Exception) {
        ApiResult.Error(e.localizedMessage ?: "Network error completing task")
    }
}
