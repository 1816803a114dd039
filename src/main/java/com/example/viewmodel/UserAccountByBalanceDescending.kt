/*
 * Orders user accounts by balance, largest first, because swapping the compareValues arguments
 * reverses ascending order.
 */
package com.example.viewmodel

import com.example.data.UserAccount

import java.util.Comparator

import kotlin.comparisons.compareValues

class UserAccountByBalanceDescending : Comparator<UserAccount> {
    override fun compare(a: UserAccount, b: UserAccount): Int = compareValues(b.balance, a.balance)
}
