/*
 * Immutable settings for one payout option: coin figures, currency symbol, account hint,
 * instruction text and an active flag.
 */
package com.example.data

/**
 * Unless given, minCoins and coinRate are 100 and takaAmount is 1.0.
 */
data class WithdrawMethodItem(
    val id: String,
    val name: String,
    val category: String = "Mobile Banking",
    val minCoins: Int = 100,
    val coinRate: Int = 100,
    val takaAmount: Double = 1.0,
    val currencySymbol: String = "৳",
    val accountHint: String = "মোবাইল নম্বর লিখুন (১১ ডিজিট)",
    val accountType: String = "Personal",
    val instruction: String = "পেমেন্ট ১-২৪ ঘণ্টার মধ্যে সম্পন্ন করা হবে।",
    val instructions: String = "পেমেন্ট ১-২৪ ঘণ্টার মধ্যে সম্পন্ন করা হবে।",
    val isActive: Boolean = true
)
