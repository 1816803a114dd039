/*
 * Fetches one user's transaction history and maps each JSON entry to a TransactionItem, tagging
 * every item with the phone the caller passed in. It uses the same IO-dispatcher,
 * parse-then-check, error-as-result pattern as the other fetch functions.
 */
package com.example.data.api

import com.example.data.TransactionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.fetchTransactions(phone: String): ApiResult<List<TransactionItem>> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$baseUrl?action=get_transactions&phone=${phone.trim()}")
            .addSecurityHeaders(phone)
            .get()
            .build()

        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: ""

        // An empty or non-JSON body throws here and ends in the catch block, so that path returns
        // an exception message rather than an HTTP code.
        val json = JSONObject(bodyStr)
        if (response.isSuccessful && json.optString("status") == "success") {
            val array = json.optJSONArray("transactions") ?: JSONArray()
            val list = mutableListOf<TransactionItem>()
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                // Ids get a TXN prefix: server id 42 becomes "TXN42", and a missing id at index 3
                // becomes "TXN3". userPhone is the untrimmed argument rather than a server field,
                // and paymentMethod comes from the server's method key.
                list.add(
                    TransactionItem(
                        id = "TXN${o.optString("id", i.toString())}",
                        userPhone = phone,
                        type = o.optString("type", "Unknown"),
                        amount = o.optInt("amount", 0),
                        date = o.optString("date", "Today"),
                        paymentMethod = o.optString("method", ""),
                        accountNumber = o.optString("account_number", ""),
                        status = o.optString("status", "Success")
                    )
                )
            }
            ApiResult.Success(list)
        } else {
            ApiResult.Error(json.optString("message", "Failed to fetch transactions"))
        }
    } catch (e: Exception) {
        // Any exception, including one from an entry that is not an object, drops the whole list.
        ApiResult.Error(e.localizedMessage ?: "Network error fetching transactions")
    }
}
