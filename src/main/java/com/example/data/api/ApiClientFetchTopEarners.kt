/*
 * Fetches the top-earners leaderboard, passes the caller's limit to the server as a query
 * parameter, and maps each entry to a TopEarnerItem. When the server omits rank, id or badge, the
 * defaults follow the array order. It uses the same IO-dispatcher, error-as-result pattern as the
 * other fetch functions.
 */
package com.example.data.api

import com.example.data.TopEarnerItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.fetchTopEarners(limit: Int): ApiResult<List<TopEarnerItem>> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$baseUrl?action=get_top_earners&limit=$limit")
            .addSecurityHeaders()
            .get()
            .build()

        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: ""

        // The body is parsed before the HTTP status is checked, so an empty or non-JSON body
        // throws and is reported through the catch block's message.
        val json = JSONObject(bodyStr)
        if (response.isSuccessful && json.optString("status") == "success") {
            val array = json.optJSONArray("top_earners") ?: JSONArray()
            val list = mutableListOf<TopEarnerItem>()
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                // The default badge depends on array position, not on the rank field. Indexes 0, 1
                // and 2 get the three podium labels, and every later index gets the generic one. A
                // badge sent by the server overrides it.
                val defaultBadge = when (i) {
                    0 -> "👑 Champion"
                    1 -> "🥈 Elite"
                    2 -> "🥉 Pro"
                    else -> "⭐ Top Earner"
                }
                // Example: the fifth entry with no rank or id gets rank 5 and id "4", because rank
                // is 1-based and id uses the 0-based index. totalEarned falls back to balance when
                // total_earned is absent, and then to 0.
                list.add(
                    TopEarnerItem(
                        rank = o.optInt("rank", i + 1),
                        id = o.optString("id", i.toString()),
                        name = o.optString("name", "User"),
                        phone = o.optString("phone", "017***"),
                        rawPhone = o.optString("raw_phone", ""),
                        balance = o.optInt("balance", 0),
                        totalEarned = o.optInt("total_earned", o.optInt("balance", 0)),
                        totalWithdrawn = o.optInt("total_withdrawn", 0),
                        tasksCompleted = o.optInt("tasks_completed", 0),
                        approvedMicroTasks = o.optInt("approved_micro_tasks", 0),
                        badge = o.optString("badge", defaultBadge)
                    )
                )
            }
            ApiResult.Success(list)
        } else {
            ApiResult.Error(json.optString("message", "Failed to fetch top earners leaderboard"))
        }
    } catch (e: Exception) {
        ApiResult.Error(e.localizedMessage ?: "Network error fetching leaderboard")
    }
}
