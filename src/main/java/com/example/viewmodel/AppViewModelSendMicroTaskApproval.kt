/*
 * Approves a micro-task proof on the server. On success, it copies the returned balance into the
 * current user and into the cached user list for the given phone.
 */
package com.example.viewmodel

import com.example.data.MicroTaskSubmissionItem
import com.example.data.api.ApiClient
import com.example.data.api.ApiResult

suspend fun AppViewModel.sendMicroTaskApproval(submission: MicroTaskSubmissionItem, note: String, userPhone: String) {
    when (val res = ApiClient.adminReviewProof(submission.id, "Approved", note)) {
        is ApiResult.Success -> {
            val newBal = res.data.third
            // A negative returned balance leaves both local copies unchanged.
            if (newBal >= 0) {
                if (_currentUser.value?.phone == userPhone) {
                    _currentUser.value = _currentUser.value?.copy(balance = newBal)
                }
                _users.value = _users.value.map { if (it.phone == userPhone) it.copy(balance = newBal) else it }
            }
        }
        else -> {}
    }
    // Refresh the user's recent activities
    if (_currentUser.value?.phone == userPhone) {
        // This runs whether or not the review call succeeded.
        fetchRecentActivities(userPhone)
    }
}
