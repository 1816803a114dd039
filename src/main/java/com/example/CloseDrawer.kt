/*
 * Wraps a DrawerState so invoking this object suspends while it animates the drawer closed.
 */
package com.example

import androidx.compose.material3.DrawerState

class CloseDrawer(private val drawerState: DrawerState) {
    suspend operator fun invoke() {
        drawerState.close()
    }
}
