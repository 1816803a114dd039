/*
 * Claims the daily bonus through the server and applies the result to the view model's user and
 * transaction state. On success the server's balance, streak and message are used. A server
 * rejection goes straight to onResult with no state change. Any other failure grants the bonus
 * locally only if canClaimDailyBonus() allows it, adding bonusAmount and raising the streak by
 * one. Every granting path prepends one "Daily Bonus" transaction and reports true.
 */
package com.example.viewmodel

import com.example.data.TransactionItem
import com.example.data.UserAccount
import com.example.data.api.ApiClient
import com.example.data.api.ApiResult

internal suspend fun AppViewModel.runClaimDailyBonus(user: UserAccount, bonusAmount: Int, onResult: (Boolean, String) -> Unit) {
        when (val remoteResult = com.example.data.api.claimDailyBonus(user.phone)) {
            is ApiResult.Success -> {
                val res = remoteResult.data
                // A non-positive newBalance is treated as absent: with balance 500 and bonusAmount
                // 10, a newBalance of 0 yields 510. The timestamp is kept in seconds.
                _currentUser.value = user.copy(
                    balance = if (res.newBalance > 0) res.newBalance else user.balance + bonusAmount,
                    lastBonusTimestamp = System.currentTimeMillis() / 1000,
                    dailyStreak = res.streak
                )
                // The new entry goes first so the list stays newest-first, and its id is TXN plus
                // the clock's last four millisecond digits, e.g. 123456789 gives TXN6789.
                val nextTxns = listOf(
                    TransactionItem(
                        id = "TXN${System.currentTimeMillis() % 10000}",
                        userPhone = user.phone,
                        type = "Daily Bonus",
                        amount = bonusAmount,
                        date = "Today",
                        status = "Success"
                    )
                ) + _transactions.value
                _transactions.value = nextTxns
                onResult(true, res.message)
            }
            is ApiResult.Error -> {
                val errorMsg = remoteResult.message ?: "Daily bonus already claimed."
                    if (remoteResult.rejectedByServer) {
                        onResult(false, errorMsg)
                        return
                    }
                    // Fall back to a local grant when the server call fails but the bonus is still due
                    if (canClaimDailyBonus()) {
                        _currentUser.value = user.copy(
                            balance = user.balance + bonusAmount,
                            lastBonusTimestamp = System.currentTimeMillis() / 1000,
                            dailyStreak = user.dailyStreak + 1
                        )
                        val nextTxns = listOf(
                            TransactionItem(
                                id = "TXN${System.currentTimeMillis() % 10000}",
                                userPhone = user.phone,
                                type = "Daily Bonus",
                                amount = bonusAmount,
                                date = "Today",
                                status = "Success"
                            )
                        ) + _transactions.value
                        _transactions.value = nextTxns
                        onResult(true, "🎉 অভিনন্দন! 🪙 +$bonusAmount কয়েন ডেইলি বোনাস গ্রহণ করা হয়েছে।")
                    } else {
                        onResult(false, errorMsg)
                    }
                }
        }
    }
