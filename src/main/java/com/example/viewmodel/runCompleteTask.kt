/*
 * Reports a completed task to the server and updates the user's balance, task count, per-task
 * cooldown and transaction list. A server success supplies a pair: the new balance and a flag for
 * an unlocked referral milestone, which adds a note to the message. A server rejection is passed
 * to onResult unchanged, with no state change. Any other error applies the same updates locally,
 * adding the reward to the old balance and checking the referral milestone locally instead.
 */
package com.example.viewmodel

import com.example.data.TransactionItem
import com.example.data.UserAccount
import com.example.data.api.ApiClient
import com.example.data.api.ApiResult
import com.example.data.api.completeTask

internal suspend fun AppViewModel.runCompleteTask(
    user: UserAccount,
    taskId: Int,
    timeSpentSeconds: Int,
    reward: Int,
    onResult: (Boolean, String) -> Unit
) {
    when (val remoteResult = ApiClient.completeTask(user.phone, taskId, timeSpentSeconds)) {
        is ApiResult.Success -> {
            // The cooldown key joins phone and task id, e.g. phone P and task 7 give "P_7", and
            // the entry stores the completion time in milliseconds.
            val key = "${user.phone}_$taskId"
            _taskCooldowns.value = _taskCooldowns.value + (key to System.currentTimeMillis())
            val serverBal = remoteResult.data.first
            val milestoneUnlocked = remoteResult.data.second
            // A non-positive server balance falls back to the local sum, e.g. balance 200 plus
            // reward 15 gives 215.
            val updatedUserAccount = user.copy(
                balance = if (serverBal > 0) serverBal else user.balance + reward,
                tasksCompleted = user.tasksCompleted + 1
            )
            _currentUser.value = updatedUserAccount
            val taskTxn = TransactionItem(
                id = "TXN${System.currentTimeMillis() % 10000}",
                userPhone = user.phone,
                type = "Task Reward",
                amount = reward,
                date = "Just now",
                status = "Success"
            )
            _transactions.value = listOf(taskTxn) + _transactions.value

            val messageText = StringBuilder("টাস্ক সম্পন্ন হয়েছে! 🪙 +$reward কয়েন যোগ হয়েছে।")
            if (milestoneUnlocked) {
                messageText.append(" 🎉 আপনার রেফারকারী সদস্য রেফারেল কমিশন পেয়েছেন!")
            }
            onResult(true, messageText.toString())
        }
        is ApiResult.Error -> {
            // A refusal from the server stands; only a server that can't be reached gets the local reward
            if (remoteResult.rejectedByServer) {
                onResult(false, remoteResult.message)
                return
            }
            val key = "${user.phone}_$taskId"
                _taskCooldowns.value = _taskCooldowns.value + (key to System.currentTimeMillis())
                val updatedUserAccount = user.copy(
                    balance = user.balance + reward,
                    tasksCompleted = user.tasksCompleted + 1
                )
                _currentUser.value = updatedUserAccount
                val taskTxn = TransactionItem(
                    id = "TXN${System.currentTimeMillis() % 10000}",
                    userPhone = user.phone,
                    type = "Task Reward",
                    amount = reward,
                    date = "Just now",
                    status = "Success"
                )
                _transactions.value = listOf(taskTxn) + _transactions.value

                // The count passed is the post-increment total, matching the tasksCompleted stored
                // above.
                checkLocalReferralMilestone(user.phone, user.tasksCompleted + 1)
                onResult(true, "টাস্ক সম্পন্ন হয়েছে! 🪙 +$reward কয়েন যোগ হয়েছে।")
            }
    }
}
