/*
 * Holds one ranked earner's identity and totals; rawPhone defaults to empty, counts to zero, and
 * badge to "Top Earner".
 */
package com.example.data

data class TopEarnerItem(
    val rank: Int,
    val id: String,
    val name: String,
    val phone: String,
    val rawPhone: String = "",
    val balance: Int = 0,
    val totalEarned: Int = 0,
    val totalWithdrawn: Int = 0,
    val tasksCompleted: Int = 0,
    val approvedMicroTasks: Int = 0,
    val badge: String = "Top Earner"
)
