/*
 * Supplies a notice screen's top-bar title and back arrow as lambdas built once on one object,
 * styled white like the referrals screen's bar.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsNoticeScreen {

    internal val topBarTitle: @Composable () -> Unit = {
        Text(
            text = "Notice Board", color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * With no tint given here, the arrow would take the host's content color instead of white.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Back", tint = Color.White
        )
    }
}
