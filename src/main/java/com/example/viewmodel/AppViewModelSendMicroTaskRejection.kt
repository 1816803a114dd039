/*
 * Rejects a micro-task proof on the server, ignoring the result, so no local state changes.
 */
package com.example.viewmodel

import com.example.data.MicroTaskSubmissionItem
import com.example.data.api.ApiClient

suspend fun AppViewModel.sendMicroTaskRejection(submission: MicroTaskSubmissionItem, note: String) {
    ApiClient.adminReviewProof(submission.id, "Rejected", note)
}
