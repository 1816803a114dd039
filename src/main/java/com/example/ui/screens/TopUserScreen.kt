/*
 * Shows the leaderboard held by the shared AppViewModel and asks the view model to load it once
 * when the screen first appears. The screen keeps no state of its own. It only reads two
 * view-model values: topEarners supplies the rows and isFetchingLeaderboard shows or hides a
 * progress bar. The list and bar therefore redraw when those values change, as long as they are
 * Compose state. Each row shows a rank badge, the name, the phone and badge text, and the balance;
 * back navigation is left to the caller.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * The leaderboard: the server's top earners, fetched on entry (the view model falls back to a
 * local ranking while the server has none).
 */
@Composable
fun TopUserScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    // Read once per composition and reused by the app bar, progress bar and rank badge, so a
    // colour change in the view model recolours all of them together.
    val primaryColor = viewModel.primaryColor

    // Keyed on Unit, so the fetch starts when the screen enters composition and is not repeated on
    // recomposition; leaving the screen and coming back starts it again.
    LaunchedEffect(Unit) {
        viewModel.fetchTopEarners()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Top Earners (লিডারবোর্ড)", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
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
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The bar sits above the list instead of replacing it, so entries the view model
            // already holds stay visible while a fetch is running.
            if (viewModel.isFetchingLeaderboard) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = primaryColor)
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rows have no key and are matched by position. An empty list draws nothing, with
                // no empty-state text.
                items(viewModel.topEarners) { earner ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A 40 dp circle filled with the primary colour at 12% alpha makes a
                            // light tinted disc behind the rank, which is drawn in the full
                            // primary colour.
                            Box(
                                modifier = Modifier.size(40.dp).background(primaryColor.copy(alpha = 0.12f), CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // The rank is printed as stored, so an entry with rank 3 shows
                                // "#3" wherever it sits in the list; the screen never numbers rows
                                // itself.
                                Text("#${earner.rank}", color = primaryColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.width(12.dp))
                            // Weight 1 gives this column all width left over after the badge and
                            // balance, which keeps the balance pushed to the right edge.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(earner.name, color = Color(0xFF1E293B), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text("📱 ${earner.phone}", color = Color(0xFF64748B), fontSize = 12.sp)
                                Text(earner.badge, color = Color(0xFFE65100), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                            // The balance is printed as given, with no grouping or rounding.
                            Text("🪙 ${earner.balance}", color = Color(0xFF2E7D32), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }
    }
}
