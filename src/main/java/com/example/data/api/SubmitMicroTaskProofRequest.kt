/*
 * Submits proof for a micro task as a form-encoded POST and maps the reply to an ApiResult<String>
 * holding the server's message. The phone and the name each go out under two keys, user_phone and
 * phone, user_name and name, with the same value.
 */
package com.example.data.api

import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun submitMicroTaskProofRequest(
    taskId: Int,
    userPhone: String,
    userName: String,
    textProof: String,
    screenshot1: String,
    screenshot2: String,
    screenshot3: String
): ApiResult<String> {
    return try {
        // Values are added untrimmed, and empty screenshot strings are still posted as empty
        // fields, for example "screenshot2=".
        val body = FormBody.Builder()
            .add("action", "submit_micro_task_proof")
            .add("task_id", taskId.toString())
            .add("user_phone", userPhone)
            .add("phone", userPhone)
            .add("user_name", userName)
            .add("name", userName)
            .add("text_proof", textProof)
            .add("screenshot1", screenshot1)
            .add("screenshot2", screenshot2)
            .add("screenshot3", screenshot3)
            .build()

        val request = Request.Builder()
            .url(ApiClient.baseUrl)
            .addSecurityHeaders(userPhone)
            .post(body)
            .build()

        val response = ApiClient.client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""
        // An empty or non-JSON body throws JSONException here, and the catch turns it into an
        // Error.
        val respJson = JSONObject(responseBody)

        // Success needs both a 2xx code and a status of "success"; otherwise the server's message,
        // or the fallback text, becomes the Error.
        if (response.isSuccessful && respJson.optString("status") == "success") {
            ApiResult.Success(respJson.optString("message", "Proof submitted successfully!"))
        } else {
            ApiResult.Error(respJson.optString("message", "Failed to submit proof"))
        }
    } catch (e: Exception) {
        // localizedMessage can be null for an exception without a message, so the fixed text is
        // used instead.
        ApiResult.Error(e.localizedMessage ?: "Network error")
    }
}
