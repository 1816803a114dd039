/*
 * Wraps a DrawerState so invoking this object suspends while it animates the drawer open.
 */
package com.example

import androidx.compose.material3.DrawerState

class OpenDrawer(private val drawerState: DrawerState) {
    suspend operator fun invoke() {
        drawerState.open()
    }
}
