/*
 * Holds one user's proof for a micro-task: text, up to three screenshot strings, and review
 * fields.
 */
package com.example.data

/**
 * A new entry defaults to status Pending and submittedAt Today, with adminNote and reviewedAt
 * empty.
 */
data class MicroTaskSubmissionItem(
    val id: String,
    val taskId: Int,
    val taskTitle: String,
    val taskReward: Int,
    val userPhone: String,
    val userName: String,
    val textProof: String = "",
    val screenshot1: String = "",
    val screenshot2: String = "",
    val screenshot3: String = "",
    val status: String = "Pending",
    val adminNote: String = "",
    val submittedAt: String = "Today",
    val reviewedAt: String = ""
)
