/*
 * Looks up the users referred under a refer code and returns the total level earnings alongside
 * the parsed ReferredUserItem list. The GET request carries the trimmed code in the query string.
 * Unlike the phone-based calls, it passes only the builder to addSecurityHeaders. Success requires
 * an HTTP 2xx and status "success", and otherwise the server message or the exception text becomes
 * an ApiResult.Error.
 */
package com.example.data.api

import com.example.data.ReferredUserItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.fetchReferrals(referCode: String): ApiResult<Pair<Int, List<ReferredUserItem>>> = withContext(Dispatchers.IO) {
    try {
        val url = "${ApiClient.baseUrl}?action=get_referrals&refer_code=${referCode.trim()}"
        val request = ApiClient.addSecurityHeaders(Request.Builder().url(url)).get().build()
        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        val json = JSONObject(body)

        if (response.isSuccessful && json.optString("status") == "success") {
            val array = json.optJSONArray("referrals") ?: JSONArray()
            // total_level_earnings is read from the top level of the reply rather than summed from
            // the items, and it defaults to 0.
            val totalEarnings = json.optInt("total_level_earnings", 0)
            val list = mutableListOf<ReferredUserItem>()

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Absent fields take defaults: id becomes REF plus the index, so the first element
                // gets REF0, and requiredTasks defaults to 10. progressPercent is taken as the
                // server sends it, not computed from tasksCompleted.
                list.add(
                    ReferredUserItem(
                        id = obj.optString("id", "REF$i"),
                        name = obj.optString("name", "Referral User"),
                        phone = obj.optString("phone", "017***"),
                        rawPhone = obj.optString("raw_phone", ""),
                        joinDate = obj.optString("join_date", "Today"),
                        status = obj.optString("status", "Pending"),
                        tasksCompleted = obj.optInt("tasks_completed", 0),
                        requiredTasks = obj.optInt("required_tasks", 10),
                        progressPercent = obj.optInt("progress_percent", 0),
                        isRewarded = obj.optBoolean("is_rewarded", false),
                        commissionEarned = obj.optInt("commission_earned", 0)
                    )
                )
            }
            ApiResult.Success(Pair(totalEarnings, list))
        } else {
            ApiResult.Error(json.optString("message", "Failed to fetch referrals"))
        }
    } catch (e: Exception) {
        ApiResult.Error(e.localizedMessage ?: "Network error fetching referrals")
    }
}
