/*
 * Holds one task's reward, link and timing; unless given, duration is 15 seconds and cooldown 30
 * minutes.
 */
package com.example.data

data class TaskItem(
    val id: Int,
    val title: String,
    val reward: Int,
    val url: String,
    val durationSeconds: Int = 15,
    val cooldownMinutes: Int = 30,
    val remainingCooldownSeconds: Long = 0L,
    val isActive: Boolean = true
)
