/*
 * Immutable record of one withdrawal request; every field must be supplied.
 */
package com.example.data

data class WithdrawalItem(
    val id: String,
    val userPhone: String,
    val method: String,
    val accountNumber: String,
    val amount: Int,
    val status: String,
    val date: String
)
