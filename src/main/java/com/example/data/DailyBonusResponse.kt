package com.example.data

// API Responses
data class DailyBonusResponse(
    val isSuccess: Boolean,
    val message: String,
    val newBalance: Int,
    val earnedCoins: Int,
    val streak: Int,
    val remainingSeconds: Long = 24 * 60 * 60
)
