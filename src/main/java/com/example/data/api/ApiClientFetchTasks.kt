/*
 * Fetches the task list for one user's phone number and maps each JSON entry to a TaskItem,
 * filling per-field defaults. The blocking OkHttp call runs on the IO dispatcher, and every
 * failure is reported as ApiResult.Error.
 */
package com.example.data.api

import com.example.data.TaskItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetch server-side active task centers.
 */
suspend fun ApiClient.fetchTasks(phone: String): ApiResult<List<TaskItem>> = withContext(Dispatchers.IO) {
    try {
        // The phone is trimmed for the query string, while addSecurityHeaders receives it exactly
        // as the caller passed it.
        val request = Request.Builder()
            .url("$baseUrl?action=get_tasks&phone=${phone.trim()}")
            .addSecurityHeaders(phone)
            .get()
            .build()

        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: ""

        // The body is parsed before the HTTP status is checked. An empty or non-JSON body
        // therefore throws here and reports the exception's message instead of an HTTP code. An
        // error response with a JSON body reports its message field.
        val json = JSONObject(bodyStr)
        if (response.isSuccessful && json.optString("status") == "success") {
            // A missing tasks key yields an empty array, so a successful reply with no tasks
            // returns Success with an empty list.
            val tasksArray = json.optJSONArray("tasks") ?: JSONArray()
            val tasks = mutableListOf<TaskItem>()
            for (i in 0 until tasksArray.length()) {
                val obj = tasksArray.getJSONObject(i)
                // remaining_cooldown_seconds is read as a Long and defaults to 0. The id falls
                // back to the 1-based position.
                tasks.add(
                    TaskItem(
                        id = obj.optInt("id", i + 1),
                        title = obj.optString("title", "Web Visit Task"),
                        reward = obj.optInt("reward", 10),
                        url = obj.optString("url", "https://example.com"),
                        durationSeconds = obj.optInt("duration_seconds", 15),
                        cooldownMinutes = obj.optInt("cooldown_minutes", 30),
                        remainingCooldownSeconds = obj.optLong("remaining_cooldown_seconds", 0),
                    )
                )
            }
            ApiResult.Success(tasks)
        } else {
            ApiResult.Error(json.optString("message", "Failed to fetch tasks"))
        }
    } catch (e: Exception) {
        ApiResult.Error(e.localizedMessage ?: "Network error fetching tasks")
    }
}
