/*
 * Immutable value pairing a label and vector icon with a route string.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class DashboardMenuItem(
    val title: String,
    val icon: ImageVector,
    val route: String
)
