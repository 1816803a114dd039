/*
 * Immutable drawer entry: label text, icon and the navigation route it opens.
 */
package com.example

import androidx.compose.ui.graphics.vector.ImageVector

data class DrawerItem(val title: String, val icon: ImageVector, val route: String)
