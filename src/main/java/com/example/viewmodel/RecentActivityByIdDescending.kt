/*
 * Orders recent activities by id, highest first, by comparing the arguments in swapped order.
 */
package com.example.viewmodel

import com.example.data.RecentActivityItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class RecentActivityByIdDescending : Comparator<RecentActivityItem> {
    override fun compare(a: RecentActivityItem, b: RecentActivityItem): Int = compareValues(b.id, a.id)
}
