/*
 * Fetches up to limit recent activity records for a phone and maps them into RecentActivityItem.
 * The GET request carries the action, the trimmed phone and the limit as query parameters. Parsing
 * follows the same pattern as the other calls, requiring both an HTTP 2xx and status "success".
 */
package com.example.data.api

import com.example.data.RecentActivityItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.fetchRecentActivities(phone: String, limit: Int): ApiResult<List<RecentActivityItem>> = withContext(Dispatchers.IO) {
    try {
        val url = "${ApiClient.baseUrl}?action=get_recent_activity&phone=${phone.trim()}&limit=$limit"
        val request = ApiClient.addSecurityHeaders(Request.Builder().url(url), phone).get().build()

        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        val json = JSONObject(body)

        if (response.isSuccessful && json.optString("status") == "success") {
            // A missing activities array gives an empty success list.
            val array = json.optJSONArray("activities") ?: JSONArray()
            val list = mutableListOf<RecentActivityItem>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val cat = obj.optString("category", "Task")
                // Credit or debit is inferred from the category text, ignoring case. "Withdraw
                // request" or "payout" gives false, while "Task", which is also the default for a
                // missing category, gives true.
                val isCredit = !cat.contains("Payout", true) && !cat.contains("Withdraw", true)
                // A missing id becomes ACT_ plus the array index, so the third element gets ACT_2.
                list.add(
                    RecentActivityItem(
                        id = obj.optString("id", "ACT_$i"),
                        category = cat,
                        title = obj.optString("title", "Activity"),
                        description = obj.optString("description", ""),
                        amount = obj.optInt("amount", 0),
                        status = obj.optString("status", "Success"),
                        date = obj.optString("date", "Just now"),
                        timestamp = obj.optLong("timestamp", 0L),
                        isCredit = isCredit
                    )
                )
            }
            ApiResult.Success(list)
        } else {
            ApiResult.Error(json.optString("message", "Failed to load recent activity"))
        }
    } catch (e: Exception) {
        ApiResult.Error(e.localizedMessage ?: "Network error fetching recent activities")
    }
}
