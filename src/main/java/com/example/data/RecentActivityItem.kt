/*
 * Holds one activity entry; unless given, status is Success, date is Just now, timestamp is 0 and
 * isCredit is true.
 */
package com.example.data

data class RecentActivityItem(
    val id: String,
    val category: String,
    val title: String,
    val description: String,
    val amount: Int,
    val status: String = "Success",
    val date: String = "Just now",
    val timestamp: Long = 0L,
    val isCredit: Boolean = true
)
