/*
 * Holds one transaction, with type and status as plain strings; phone and payment fields default
 * to empty.
 */
package com.example.data

data class TransactionItem(
    val id: String,
    val userPhone: String = "",
    val type: String,
    val amount: Int,
    val date: String,
    val status: String,
    val paymentMethod: String = "",
    val accountNumber: String = ""
)
