/*
 * Sends a coin withdrawal request and mirrors it locally by updating the current user's balance
 * and adding a pending transaction at the front of the list. A server refusal changes nothing; any
 * other failure applies the same local update.
 */
package com.example.viewmodel

import com.example.data.TransactionItem
import com.example.data.UserAccount

internal suspend fun AppViewModel.requestWithdraw(
user: UserAccount, methodName: String, accountNumber: String, coins: Int,
symbol: String, convertedAmount: String,
onResult: (Boolean, String) -> Unit
) {
val result = com.example.data.api.ApiClient.requestWithdraw(user.phone, methodName, accountNumber, coins)
if (result is com.example.data.api.ApiResult.Success) {
val data = result.data
val newBalance = data.second
// Sync user state
_currentUser.value = user.copy(balance = if (newBalance >= 0) newBalance else user.balance - coins)
// The id suffix is milliseconds mod 10000, so it can repeat.
val newTx = TransactionItem(
id = "WTH${System.currentTimeMillis() % 10000}",
userPhone = user.phone,
type = "Withdraw Request ($symbol$convertedAmount)",
amount = coins,
date = "Just now",
status = "Pending",
paymentMethod = methodName,
accountNumber = accountNumber
)
_transactions.value = listOf(newTx) + _transactions.value
onResult(true, "✅ উত্তোলন সফল! $coins কয়েন ($symbol$convertedAmount) এর রিকোয়েস্ট জমা হয়েছে।")
} else if (result is com.example.data.api.ApiResult.Error && result.rejectedByServer) {
onResult(false, result.message)
} else {
// Local fallback
val newBalance = user.balance - coins
// Any result that is neither success nor a server refusal lands here.
_currentUser.value = user.copy(balance = newBalance)
val newTx = TransactionItem(
id = "WTH${System.currentTimeMillis() % 10000}",
userPhone = user.phone,
type = "Withdraw Request ($symbol$convertedAmount)",
amount = coins,
date = "Just now",
status = "Pending",
paymentMethod = methodName,
accountNumber = accountNumber
)
_transactions.value = listOf(newTx) + _transactions.value
onResult(true, "✅ উত্তোলন সফল! $coins কয়েন ($symbol$convertedAmount) এর রিকোয়েস্ট জমা হয়েছে।")
}
}
