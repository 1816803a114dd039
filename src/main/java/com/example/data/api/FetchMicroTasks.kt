/*
 * Loads the micro-task list for a phone with a GET request that carries the action and phone in
 * the query string. Each element of the reply's micro_tasks array is mapped into a MicroTaskItem,
 * with a default for any absent field. A non-success reply or any exception becomes an
 * ApiResult.Error.
 */
package com.example.data.api

import com.example.data.MicroTaskItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchMicroTasks(userPhone: String): ApiResult<List<MicroTaskItem>> = withContext(Dispatchers.IO) {
    try {
        val url = "${ApiClient.baseUrl}?action=get_micro_tasks&phone=$userPhone"
        val request = ApiClient.addSecurityHeaders(Request.Builder().url(url), userPhone).get().build()
        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        // An empty body is not valid JSON and throws here, so a response without a body ends in
        // the catch rather than the else branch.
        val json = JSONObject(body)

        if (response.isSuccessful && json.optString("status") == "success") {
            // A missing array gives an empty list, so a success reply without tasks still returns
            // Success with no items.
            val array = json.optJSONArray("micro_tasks") ?: JSONArray()
            val list = mutableListOf<MicroTaskItem>()

            for (i in 0 until array.length()) {
                // getJSONObject throws if an element is not an object, which fails the whole load
                // rather than skipping that item.
                val obj = array.getJSONObject(i)
                // When id is absent, the 1-based position is used instead, so the third element
                // gets id 3.
                list.add(
                    MicroTaskItem(
                        id = obj.optInt("id", i + 1),
                        title = obj.optString("title", "Micro Task"),
                        category = obj.optString("category", "Social Media"),
                        reward = obj.optInt("reward", 50),
                        totalWorkers = obj.optInt("total_workers", 100),
                        completedWorkers = obj.optInt("completed_workers", 0),
                        requiredScreenshots = obj.optInt("required_screenshots", 1),
                        textProofPrompt = obj.optString("text_proof_prompt", "আপনার ইউজারনেম লিখুন"),
                        description = obj.optString("description", ""),
                        imageUrl = obj.optString("image_url", ""),
                        taskLink = obj.optString("task_link", ""),
                        isActive = obj.optBoolean("is_active", true),
                        createdAt = obj.optString("created_at", "Today")
                    )
                )
            }
            ApiResult.Success(list)
        } else {
            ApiResult.Error(json.optString("message", "Failed to load micro tasks"))
        }
    } catch (e: Exception) {
        ApiResult.Error(e.localizedMessage ?: "Network error")
    }
}
