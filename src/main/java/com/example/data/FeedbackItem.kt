package com.example.data

// Support / Feedback System
data class FeedbackItem(
    val id: String,
    val userPhone: String,
    val userName: String = "",
    val category: String = "Suggestion",
    val subject: String,
    val message: String,
    val status: String = "Pending",
    val adminReply: String = "",
    val createdAt: String = "Today",
    val repliedAt: String = ""
)
