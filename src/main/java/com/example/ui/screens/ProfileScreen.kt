/*
 * Shows the current user's profile card and the actions that lead away from it. Every field is
 * read from viewModel.currentUser and has a fallback of its own, so the screen still draws when no
 * user is loaded. The verify button appears only while the number is unverified. Referrals,
 * feedback, verification and logout are all handed to callbacks, so this screen does not navigate
 * or sign out by itself. ProfileRow lays out each label and value pair, and ProfileLinkButton
 * draws each card that leads to another screen.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * The signed-in user's details and verified state, with links to referrals, verification and
 * feedback, and the logout button.
 */
@Composable
fun ProfileScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit, onLogoutTriggered: () -> Unit, onNavigateReferrals: () -> Unit, onNavigateVerification: () -> Unit, onNavigateFeedback: () -> Unit) {
    val primaryColor = viewModel.primaryColor
    // May be null; each use below supplies its own default, such as "User" for the name, 0 for
    // balance and tasks, and an empty string for phone, refer code and join date.
    val user = viewModel.currentUser

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsProfileScreen.topBarTitle,
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = ComposableSingletonsProfileScreen.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryColor)
            )
        },
        containerColor = Color(0xFFF4F7F9)
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier.size(64.dp).background(primaryColor.copy(alpha = 0.12f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // Avatar initial: the first character, upper-cased, so "rahim" shows
                            // "R" and a null user shows "U"; a name that is an empty string gives
                            // an empty string here, and the circle shows no letter.
                            Text((user?.name ?: "U").take(1).uppercase(), color = primaryColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(user?.name ?: "User", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // Comparing with true makes a null user count as unverified, the same as
                        // isVerified being false.
                        val verified = user?.isVerified == true
                        Text(
                            if (verified) "✅ Verified Number" else "❌ নম্বর ভেরিফাই করা নেই (Not Verified)",
                            color = if (verified) Color(0xFF2E7D32) else Color(0xFFD32F2F),
                            fontSize = 12.sp, fontWeight = FontWeight.Medium
                        )
                        // Shown only for an unverified user; once the user is verified, the verify
                        // button disappears from the card.
                        if (!verified) {
                            Spacer(Modifier.height(8.dp))
                            Button(
                                onClick = onNavigateVerification,
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                                content = ComposableSingletonsProfileScreen.verifyButtonContent
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        HorizontalDivider(color = Color(0xFFEEEEEE))
                        ProfileRow("Phone", user?.phone ?: "")
                        ProfileRow("Refer Code", user?.referCode ?: "")
                        // A null user shows "🪙 0 Coins" rather than an empty value.
                        ProfileRow("Balance", "🪙 ${user?.balance ?: 0} Coins")
                        ProfileRow("Tasks Done", "${user?.tasksCompleted ?: 0}")
                        ProfileRow("Joined", user?.createdAt ?: "")
                    }
                }
            }

            // Each link card only calls its callback; moving to the other screen is up to the
            // caller.
            item { ProfileLinkButton("আমার রেফারেল (My Referrals)", Icons.Default.Group, primaryColor, onNavigateReferrals) }
            item { ProfileLinkButton("মতামত ও অভিযোগ পাঠান (Send Feedback)", Icons.Default.RateReview, primaryColor, onNavigateFeedback) }

            // Logout only calls onLogoutTriggered; clearing the session and navigating away both
            // happen outside this screen.
            item {
                OutlinedButton(
                    onClick = onLogoutTriggered,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE53935)),
                    content = ComposableSingletonsProfileScreen.logoutButtonContent
                )
            }
        }
    }
}

/**
 * SpaceBetween puts the label at the left edge and the value at the right, with the free space
 * between them.
 */
@Composable
private fun ProfileRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = Color.Gray, fontSize = 13.sp)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The whole card is the click target; the icon has no content description, so accessibility
 * services read only the title text.
 */
@Composable
private fun ProfileLinkButton(title: String, icon: ImageVector, primaryColor: Color, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = primaryColor)
            Spacer(Modifier.width(12.dp))
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
