/*
 * Checks that the server answers by sending a GET for the get_settings action. It reports Success
 * only when the reply parses with status "success". Unlike the POST helpers, it sends the security
 * headers without a phone and checks for an empty body before parsing.
 */
package com.example.data.api

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

suspend fun testConnectionRequest(): ApiResult<String> {
    return try {
        // The action is appended as the only query parameter, so this URL is well formed only
        // while baseUrl has no query string of its own.
        val getUrl = ApiClient.baseUrl + "?action=get_settings"
        val request = Request.Builder()
            .url(getUrl)
            .addSecurityHeaders()
            .get()
            .build()

        val response = ApiClient.client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""

        // A non-2xx code or an empty body skips parsing: a 503 gives "Server returned code 503",
        // and an empty 200 gives "Server returned code 200".
        if (response.isSuccessful && responseBody.isNotEmpty()) {
            val jsonObj = JSONObject(responseBody)
            if (jsonObj.optString("status") == "success") {
                ApiResult.Success("Connected to Server (portal.example)")
            } else {
                ApiResult.Error(jsonObj.optString("message", "Invalid response from server"))
            }
        } else {
            ApiResult.Error("Server returned code ${response.code}")
        }
    } catch (e: Exception) {
        // The full stack trace is logged under the tag "ApiClient" before the exception is reduced
        // to a message.
        Log.e("ApiClient", "Connection failed", e)
        ApiResult.Error(e.localizedMessage ?: "Network connection failed")
    }
}
