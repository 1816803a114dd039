/*
 * Holds four fixed composable lambdas for a profile screen: a top bar title, a back icon, and the
 * contents of an OTP verification button and a logout button. Each is a val, so every caller gets
 * the same lambda instance rather than building a new one on each composition. The two button
 * contents take a RowScope receiver, so they can only be invoked from a row-scoped slot.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * None of the lambdas takes parameters or reads state, so each draws the same content every time.
 * The only text colour that can change is the logout label's, which sets none and so follows the
 * surrounding content colour.
 */
object ComposableSingletonsProfileScreen {

    // Top bar title
    internal val topBarTitle: @Composable () -> Unit = {
        Text("User Profile", color = Color.White, fontWeight = FontWeight.Bold)
    }

    // Top bar navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
    }

    // Content of the OTP verification button
    internal val verifyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.VerifiedUser, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text("Verify Mobile Number (OTP)", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    // Content of the logout button
    internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Logout, contentDescription = null, tint = Color(0xFFE53935))
        Spacer(Modifier.width(8.dp))
        Text("Logout Account", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
