/*
 * Shows the daily bonus amount from adminConfig, the user's streak and a countdown until the next
 * claim. A produceState coroutine polls viewModel.getRemainingBonusSeconds once a second and
 * restarts whenever currentUser changes. The claim button passes a callback to claimDailyBonus
 * that stores a success flag and text, which appear below the card. The countdown never disables
 * the button; the view model alone decides whether a claim succeeds.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel
import kotlinx.coroutines.delay

/**
 * The daily bonus: amount, streak and a live countdown to the next claim. Whether a claim is
 * allowed is the view model's call; the screen shows its answer.
 */
@Composable
fun BonusScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    val primaryColor = viewModel.primaryColor
    // currentUser may be null; the streak line then shows 0.
    val user = viewModel.currentUser
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Restarts when the user changes (e.g. after a claim) and then ticks each second
    val remaining by produceState(viewModel.getRemainingBonusSeconds(), user) {
        // The initial value is read synchronously, so the first frame shows the real count instead
        // of a placeholder. The loop runs until the screen leaves composition or the user key
        // changes, and either ends it by cancelling the coroutine at delay.
        while (true) {
            value = viewModel.getRemainingBonusSeconds()
            // Each reading waits at least one second after the last, so a displayed second can now
            // and then be skipped.
            delay(1000)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Daily Bonus (ডেইলি বোনাস)", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryColor)
            )
        },
        containerColor = Color(0xFFF4F7F9)
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("🎁 প্রতিদিনের বোনাস", color = Color.Gray, fontSize = 13.sp)
                    Text("🪙 ${viewModel.adminConfig.dailyBonusAmount} Coins", color = primaryColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Text("🔥 Streak: ${user?.dailyStreak ?: 0} দিন", color = Color(0xFFE65100), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Any value above zero shows the countdown; zero or below shows the claim-now
                    // text.
                    if (remaining > 0) {
                        Text("পরবর্তী বোনাস (Next bonus in)", color = Color.Gray, fontSize = 12.sp)
                        // For example, 3725 seconds gives 3725 / 3600 = 1 hour, 3725 % 3600 = 125
                        // and 125 / 60 = 2 minutes, and 3725 % 60 = 5 seconds, so it shows
                        // "01:02:05". Hours are not wrapped at 24, and a value above 99 widens
                        // past two digits.
                        Text(
                            "%02d:%02d:%02d".format(remaining / 3600, remaining % 3600 / 60, remaining % 60),
                            color = Color(0xFF1E293B), fontSize = 22.sp, fontWeight = FontWeight.Bold
                        )
                    } else {
                        Text("✅ বোনাস এখন ক্লেইম করা যাবে!", color = Color(0xFF2E7D32), fontSize = 13.sp)
                    }
                    // Every tap calls claimDailyBonus, even while the countdown runs; each
                    // callback overwrites the message with the latest result.
                    Button(
                        onClick = { viewModel.claimDailyBonus { ok, msg -> message = ok to msg } },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                    ) {
                        Text("Claim Bonus (ক্লেইম করুন)", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The message stays until the next claim result replaces it; nothing else clears it
            // while the screen is shown.
            message?.let { (ok, text) ->
                Text(text, color = if (ok) Color(0xFF2E7D32) else Color(0xFFC62828), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
