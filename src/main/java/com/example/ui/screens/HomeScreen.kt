package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * The dashboard: the user's balance and counts, a menu to every route, sync status, the device
 * warning and the server's popup notice.
 */
@Composable
fun HomeScreen(viewModel: AppViewModel, onNavigateDrawer: () -> Unit, onNavigateToRoute: (String) -> Unit) {
    val primaryColor = viewModel.primaryColor
    val user = viewModel.currentUser
    val isAdmin = user?.role == "ADMIN" || viewModel.isAdminAuthenticated

    // The drawer's routes under short titles of their own (the drawer keeps its longer ones)
    val menuItems = buildList {
        add(DashboardMenuItem("মাইক্রো টাস্ক", Icons.Default.AssignmentTurnedIn, "micro_tasks"))
        add(DashboardMenuItem("টাস্ক শুরু করুন", Icons.Default.Star, "start_task"))
        add(DashboardMenuItem("ডেইলি বোনাস", Icons.Default.CardGiftcard, "bonus"))
        add(DashboardMenuItem("টাকা উত্তোলন", Icons.Default.AccountBalanceWallet, "withdraw"))
        add(DashboardMenuItem("রেফার করুন", Icons.Default.Group, "my_referrals"))
        add(DashboardMenuItem("টপ আর্নার", Icons.Default.EmojiEvents, "top_user"))
        add(DashboardMenuItem("হিস্টোরি", Icons.Default.Timeline, "history"))
        add(DashboardMenuItem("নম্বর ভেরিফাই", Icons.Default.VerifiedUser, "verification"))
        add(DashboardMenuItem("প্রোফাইল", Icons.Default.Person, "profile"))
        add(DashboardMenuItem("মতামত", Icons.Default.RateReview, "feedback"))
        add(DashboardMenuItem("কাজের ভিডিও", Icons.Default.PlayCircle, "work_video"))
        add(DashboardMenuItem("নোটিশ", Icons.Default.Notifications, "notice"))
        add(DashboardMenuItem("সাপোর্ট", Icons.Default.SupportAgent, "support"))
        add(DashboardMenuItem("একাউন্ট পরিবর্তন", Icons.Default.LockOpen, "auth"))
        if (isAdmin) {
            add(DashboardMenuItem("অ্যাডমিন প্যানেল", Icons.Default.AdminPanelSettings, "admin_panel"))
            add(DashboardMenuItem("Backend Setup", Icons.Default.Settings, "admin_setup"))
        }
    }

    if (viewModel.showPopupNoticeDialog) {
        PopupNoticeDialog(viewModel, primaryColor)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(viewModel.adminConfig.appTitle, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onNavigateDrawer) {
                        Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White)
                    }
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
            if (viewModel.isRootDetected || viewModel.isEmulatorDetected) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFD32F2F))
                            Spacer(Modifier.size(8.dp))
                            Text(
                                "⚠️ রুটেড ডিভাইস বা ইমুলেটর শনাক্ত হয়েছে! (Rooted / Emulator device detected)",
                                color = Color(0xFFB71C1C), fontSize = 12.sp, fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // Balance card
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = primaryColor)
                ) {
                    Column(modifier = Modifier.padding(18.dp)) {
                        Text("স্বাগতম, ${user?.name ?: "User"}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Text("মোট ব্যালেন্স (Balance)", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                        Text("🪙 ${user?.balance ?: 0} Coins", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text("Tasks Done: ${user?.tasksCompleted ?: 0}", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp)
                    }
                }
            }

            // Sync status card
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(viewModel.serverConnectionStatus, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            viewModel.lastSyncMessage?.let { Text(it, color = Color.Gray, fontSize = 11.sp) }
                        }
                        if (viewModel.isSyncing) {
                            CircularProgressIndicator(color = primaryColor, strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
                        } else {
                            OutlinedButton(onClick = { viewModel.syncWithBackend() }) {
                                Text("Sync Now", color = primaryColor, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }

            // Menu, three to a row
            items(menuItems.chunked(3)) { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { item ->
                        Card(
                            onClick = { onNavigateToRoute(item.route) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp, horizontal = 6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(item.icon, contentDescription = null, tint = primaryColor, modifier = Modifier.size(28.dp))
                                Spacer(Modifier.height(6.dp))
                                Text(item.title, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                            }
                        }
                    }
                    // Keep the last row's cards the same width as the others
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun PopupNoticeDialog(viewModel: AppViewModel, primaryColor: Color) {
    var dontShowAgainToday by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { viewModel.dismissPopupNotice(false) },
        title = { Text(viewModel.popupNoticeTitle, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(viewModel.popupNoticeMessage, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.toggleable(value = dontShowAgainToday, onValueChange = { dontShowAgainToday = it }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked = dontShowAgainToday, onCheckedChange = null)
                    Text("আজ আর দেখাবেন না (Don't show again today)", fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { viewModel.dismissPopupNotice(dontShowAgainToday) },
                colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
            ) {
                Text(viewModel.popupNoticeButton)
            }
        }
    )
}
