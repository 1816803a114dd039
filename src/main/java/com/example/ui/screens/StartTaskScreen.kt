/*
 * Lists the active link tasks and times how long the user has been away on each task's link before
 * they claim the reward. Opening a link records the elapsedRealtime in openedAt for that task. A
 * produceState loop ticks once a second, so the elapsed time and the cooldown both redraw while
 * the screen is open. Claiming sends the whole seconds since opening to completeTask, and the
 * result line is shown above the list. A successful claim drops the task's start time, so the next
 * claim needs a fresh visit. The map lives in remember, so every timer is lost when the screen
 * leaves composition.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel
import kotlinx.coroutines.delay

/**
 * The link tasks. Visiting a task's link starts its timer (time since opening, on the
 * elapsed-realtime clock); the claim hands the seconds spent to the view model, which decides
 * whether it is too early or still cooling down.
 */
@Composable
fun StartTaskScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val primaryColor = viewModel.primaryColor
    // Task id -> SystemClock.elapsedRealtime() when its link was opened
    val openedAt = remember { mutableStateMapOf<Int, Long>() }
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Ticks each second so the timers and cooldowns shown stay live
    val now by produceState(SystemClock.elapsedRealtime()) {
        // The loop ends only when produceState cancels its coroutine, which happens when the
        // screen leaves composition; elapsedRealtime is monotonic and counts through device sleep,
        // so changes to the wall clock do not move the timers.
        while (true) {
            delay(1000)
            value = SystemClock.elapsedRealtime()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Start Task (টাস্ক করুন)", color = Color.White, fontWeight = FontWeight.Bold) },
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
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Outside the list, so the answer to a claim stays in view however far it is scrolled
            message?.let { (ok, text) ->
                Text(text, color = if (ok) Color(0xFF2E7D32) else Color(0xFFC62828), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Tasks whose isActive is false are left out, so they cannot be visited or claimed
                // from this list.
                items(viewModel.tasks.filter { it.isActive }) { task ->
                    val started = openedAt[task.id]
                    // Whole seconds, rounded down: opened at 10 000 ms, with now at 25 500 ms,
                    // gives 15; the value can lag by up to one tick, because now updates only once
                    // a second.
                    val secondsSpent = started?.let { ((now - it) / 1000).toInt().coerceAtLeast(0) } ?: 0
                    // Read on every tick, so the cooldown counts down live
                    val cooldown = now.let { viewModel.getRemainingCooldownSeconds(task.id) }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text(task.title, color = Color(0xFF1E293B), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text("🪙 ${task.reward} Coins • ⏱ ${task.durationSeconds} সেকেন্ড", color = Color(0xFF64748B), fontSize = 12.sp)
                            if (cooldown > 0) {
                                // Minutes and seconds, padded to two digits: a cooldown of 125
                                // shows 02:05.
                                Text("⏳ Cooldown: %02d:%02d বাকি".format(cooldown / 60, cooldown % 60), color = Color(0xFFC2410C), fontSize = 12.sp)
                            }
                            // The elapsed time is shown only once the link has been visited in
                            // this session of the screen.
                            if (started != null) {
                                Text("⏱ সময় অতিবাহিত: $secondsSpent / ${task.durationSeconds} সেকেন্ড", color = primaryColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                            Spacer(Modifier.height(10.dp))
                            Row {
                                // Visiting again overwrites the start time, so the timer restarts
                                // from zero.
                                OutlinedButton(onClick = {
                                    openedAt[task.id] = SystemClock.elapsedRealtime()
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(task.url)))
                                }) {
                                    Text("Visit Link (ভিজিট)")
                                }
                                Spacer(Modifier.width(8.dp))
                                Button(
                                    onClick = {
                                        val spent = started?.let { ((SystemClock.elapsedRealtime() - it) / 1000).toInt() } ?: 0
                                        viewModel.completeTask(task.id, spent) { ok, msg ->
                                            message = ok to msg
                                            // On failure the start time is kept, so the timer
                                            // keeps running and the user can claim again later
                                            // without a new visit.
                                            if (ok) openedAt.remove(task.id)
                                        }
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                                ) {
                                    Text("Claim Reward (ক্লেইম)")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
