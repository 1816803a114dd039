/*
 * Immutable record of one user's account, with referral, device, coin balance, streak and status
 * fields.
 */
package com.example.data

/**
 * Omitted fields give a new account 20 coins, verified and unblocked status, and the USER role.
 */
data class UserAccount(
    val id: String,
    val name: String,
    val phone: String,
    val password: String = "",
    val referCode: String,
    val referredBy: String = "",
    val deviceId: String = "",
    val balance: Int = 20,
    val tasksCompleted: Int = 0,
    val lastBonusTimestamp: Long = 0L,
    val dailyStreak: Int = 0,
    val isBlocked: Boolean = false,
    val isVerified: Boolean = true,
    val role: String = "USER",
    val createdAt: String = "2026-08-23"
)
