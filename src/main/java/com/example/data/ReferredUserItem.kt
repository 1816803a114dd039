/*
 * Holds one referred user's record and task progress toward a reward.
 */
package com.example.data

/**
 * Defaults: ten required tasks, none completed, not rewarded, commissionEarned 50.
 */
data class ReferredUserItem(
    val id: String,
    val name: String,
    val phone: String,
    val rawPhone: String = "",
    val joinDate: String,
    val status: String,
    val tasksCompleted: Int = 0,
    val requiredTasks: Int = 10,
    val progressPercent: Int = 0,
    val isRewarded: Boolean = false,
    val commissionEarned: Int = 50
)
