/*
 * Shows the current user's refer code with copy and share actions, summary counts, a rules banner,
 * filter chips and one progress card for each referred user. MyReferralsScreen reads the user, the
 * referral list and the commission from AppViewModel and asks it to fetch referrals once when the
 * screen appears. From the referral list and the admin-configured task threshold it derives a
 * filtered list and a completed count. A referral counts as completed when it is rewarded or its
 * completed tasks reach the threshold. The same test drives the filters, the counts and the
 * qualified styling inside ReferralUserCard, which gets its threshold, bonus and colour as
 * parameters.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ReferredUserItem
import com.example.viewmodel.AppViewModel

/**
 * Builds the screen from view-model state; referralsList and totalLevelEarnings are read by
 * delegation, so a change to either recomposes the screen and recomputes the filtered list and
 * counts below, and onBack is invoked only from the top bar's navigation icon.
 */
@Composable
fun MyReferralsScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val primaryColor = viewModel.primaryColor
    val user = viewModel.currentUser
    val referrals by viewModel.referralsList
    val commission by viewModel.totalLevelEarnings

    // Load referrals on entry
    LaunchedEffect(Unit) {
        // Keyed on Unit, the fetch starts once when the screen enters composition, not on each
        // recomposition; it runs again only if the screen leaves composition and comes back.
        viewModel.fetchReferrals()
    }

    // Both values are read from the admin config on each recomposition and passed unchanged to
    // every card, so the screen's counts and each card's qualified state use one threshold.
    val requiredTasks = viewModel.adminConfig.requiredReferralTasks
    val refBonus = viewModel.adminConfig.referrerBonus

    // Held in remember, the filter survives recomposition but resets to "All" when the screen
    // leaves composition; the strings must match the when branches and the chip comparisons
    // exactly, since any other value falls to the else branch and shows the full list.
    var selectedFilter by remember { mutableStateOf("All") } // "All", "Completed", "In Progress"

    // The two predicates are exact complements, so "Completed" and "In Progress" split the
    // referrals with no overlap; for example, with requiredTasks 5 and referrals (not rewarded, 5
    // tasks), (not rewarded, 2 tasks), (rewarded, 0 tasks), Completed keeps the first and third
    // and In Progress keeps only the second.
    val filteredList = when (selectedFilter) {
        "Completed" -> referrals.filter { it.isRewarded || it.tasksCompleted >= requiredTasks }
        "In Progress" -> referrals.filter { !it.isRewarded && it.tasksCompleted < requiredTasks }
        else -> referrals
    }

    // Counted over the unfiltered list with the same predicate, so the figure does not change when
    // the filter changes; the In Progress chip gets its count as referrals.size minus this value.
    val completedCount = referrals.count { it.isRewarded || it.tasksCompleted >= requiredTasks }

    // The Scaffold's content padding is applied before the extra 16dp, so the list starts below
    // the top bar and is then inset on all sides.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(text = "\u09ae\u09be\u09b0\u09cd\u1995o \u09b0\u09c7\u09ab\u09be\u09b0 \u097f \u098f\u09ab\u09bf\u09b2", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryColor)
            )
        },
        containerColor = Color(0xFFF4F7F9)
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 1. User Refer Code Card
            item {
                // The refer-code card stacks the code and its two action buttons above a divider
                // and a row of three summary figures.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                Text(text = "\u0986\u09AA\u09A8\u09BE\u09B0 \u09B0\u09C7\u09AB\u09BE\u09B0\u09C7\u09B2 \u0995\u09CB\u09A1", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                                // With no current user the code shows as empty text, the same
                                // fallback the copy action uses.
                                Text(text = user?.referCode ?: "", color = primaryColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            }
                            Row {
                                // Copy puts a plain-text clip labelled "Refer Code" on the system
                                // clipboard and shows a short toast; with no user the clip holds
                                // an empty string rather than being skipped.
                                FilledTonalIconButton(
                                    onClick = {
                                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        val clip = ClipData.newPlainText("Refer Code", user?.referCode ?: "")
                                        clipboard.setPrimaryClip(clip)
                                        Toast.makeText(context, "\u09b0\u09c7\u09ab\u09be\u09b0 \u0995\u09cb\u09a1 \u0995\u09aa\u09bf \u09b9\u09df\u09c7\u099b\u09c7!", Toast.LENGTH_SHORT).show()
                                    },
                                    colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = primaryColor.copy(alpha = 0.12f), contentColor = primaryColor)
                                ) {
                                    Icon(imageVector = Icons.Default.ContentCopy, contentDescription = "Copy")
                                }
                                Spacer(Modifier.width(6.dp))
                                // Share sends an ACTION_SEND plain-text intent through a chooser,
                                // so the user picks the target app; the message embeds the
                                // admin-configured app title and the refer code twice, once on its
                                // own and once as a query parameter of a link. The early return
                                // stops everything when currentUser is null.
                                FilledTonalIconButton(
                                    onClick = {
                                        // With no user there is no refer code to share
                                        user ?: return@FilledTonalIconButton
                                        val shareIntent = Intent()
                                        shareIntent.action = Intent.ACTION_SEND
                                        shareIntent.putExtra(
                                            Intent.EXTRA_TEXT,
                                            "\ud83c\udf89 ${viewModel.adminConfig.appTitle} \u098f \u09af\u09cb\u0997 \u09a6\u09bf\u09a8 \u098f\u09ac\u0982 \u09ab\u09cd\u09b0\u09bf \u0995\u09df\u09c7\u09a8 \u0986\u09df \u0995\u09b0\u09c1\u09a8!\n\n" +
                                            "\ud83d\udccc \u0986\u09ae\u09be\u09b0 \u09b0\u09c7\u09ab\u09be\u09b0 \u0995\u09cb\u09a1: ${user?.referCode}\n" +
                                            "\ud83d\udd17 \u0985\u09cd\u09af\u09be\u09aa \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0993 \u09b8\u09be\u0987\u09a8-\u0986\u09aa \u09b2\u09bf\u0999\u09cd\u0995:\nhttps://app.referapp.example/?ref=${user?.referCode}"
                                        )
                                        shareIntent.type = "text/plain"
                                        context.startActivity(Intent.createChooser(shareIntent, "Share Referral Link"))
                                    },
                                    colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = primaryColor.copy(alpha = 0.12f), contentColor = primaryColor)
                                ) {
                                    Icon(imageVector = Icons.Default.Share, contentDescription = "Share")
                                }
                            }
                        }

                        Spacer(Modifier.height(14.dp))
                        HorizontalDivider(color = Color(0xFFEEEEEE))
                        Spacer(Modifier.height(12.dp))

                        // The three figures are the total referral count, completedCount and the
                        // commission value, all read from the same state as the chips, so they
                        // change together after fetchReferrals updates the list.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(text = "${referrals.size}", color = primaryColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(text = "\u09ae\u09cb\u099f \u099c\u09df\u09c7\u09a8", color = Color.Gray, fontSize = 11.sp)
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(text = "$completedCount", color = Color(0xFF2E7D32), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(text = "\u09b0\u09bf\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u0986\u09a8\u09b2\u0995\u09a1", color = Color.Gray, fontSize = 11.sp)
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The commission is shown exactly as totalLevelEarnings holds it,
                                // with no number formatting.
                                Text(text = "\ud83e\ude99 $commission", color = Color(0xFFE65100), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(text = "\u0995\u09ae\u09BF\u09B6\u09A8 \u0986\u09df", color = Color.Gray, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }

            // 2. Rules & Criteria Card
            item {
                // The rules banner is static layout apart from its body text, which takes its
                // numbers from the current admin config.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFFFFBEB),
                    border = BorderStroke(1.dp, Color(0xFFFDE68A))
                ) {
                    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                        Icon(imageVector = Icons.Default.Info, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color(0xFFD97706))
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                text = "\ud83c\udfaf \u09b0\u09c7\u09ab\u09be\u09b0\u09c7\u09b2 \u09ac\u09cb\u09a8\u09be\u09b8 \u0986\u09a8\u09b2\u0995 \u0995\u09b0\u09be\u09b0 \u09a8\u09bf\u09df\u09ae\u09be\u09ac\u09b2\u09c0",
                                color = Color(0xFF92400E),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(4.dp))
                            // requiredTasks appears twice and refBonus once in this text, so
                            // changing either config value updates the wording without editing the
                            // string.
                            Text(
                                text = "\u2022 \u0986\u09aa\u09a8\u09be\u09b0 \u09b0\u09c7\u09ab\u09be\u09b0\u0995\u09c3\u09a4 \u09ac\u09a8\u09cd\u09a7\u09c1\u0995\u09c7 \u0985\u09ac\u09b6\u09cd\u09af\u0987 \u0995\u09ae\u09aa\u0995\u09cd\u09b7\u09c7 $requiredTasks \u099f\u09bf \u099f\u09be\u09b8\u09cd\u0995 \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u0995\u09b0\u09a4\u09c7 \u09b9\u09ac\u09c7\u0964\n" +
                                        "\u2022 \u09ac\u09a8\u09cd\u09a7\u09c1 $requiredTasks \u099f\u09bf \u099f\u09be\u09b8\u09cd\u0995 \u09b6\u09c7\u09b7 \u0995\u09b0\u09be\u09b0 \u09b8\u09be\u09a5\u09c7 \u09b8\u09be\u09a5\u09c7 \u0986\u09aa\u09a8\u09be\u09b0 \u098f\u0995\u09be\u0989\u09a8\u09cd\u099f\u09c7 \u0987\u09a8\u09b8\u09cd\u099f\u09cd\u09af\u09be\u09a8\u09cd\u099f \ud83e\ude99 +$refBonus \u0995\u09df\u09c7\u09a8 \u09b0\u09c7\u09ab\u09be\u09b0\u09c7\u09b2 \u0995\u09ae\u09BF\u09B6\u09A8 \u09af\u09cb\u0997 \u09b9\u09ac\u09c7\u0964",
                                color = Color(0xFFB45309),
                                fontSize = 12.sp,
                                lineHeight = 17.sp
                            )
                        }
                    }
                }
            }

            // 3. Filter Chips Row
            item {
                // Each chip only sets selectedFilter, which recomposes the screen and recomputes
                // filteredList; the labels count from the full list whatever is selected, so with
                // 7 referrals and 3 completed they read All (7), Unlocked (3) and In Progress (4).
                // The "Completed" filter key is the one labelled Unlocked.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    FilterChip(
                        selected = selectedFilter == "All",
                        onClick = { selectedFilter = "All" },
                        label = { Text("All (${referrals.size})") },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = primaryColor, selectedLabelColor = Color.White)
                    )
                    FilterChip(
                        selected = selectedFilter == "Completed",
                        onClick = { selectedFilter = "Completed" },
                        label = { Text("Unlocked ($completedCount)") },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color(0xFF2E7D32), selectedLabelColor = Color.White)
                    )
                    FilterChip(
                        selected = selectedFilter == "In Progress",
                        onClick = { selectedFilter = "In Progress" },
                        label = { Text("In Progress (${referrals.size - completedCount})") },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color(0xFFF57C00), selectedLabelColor = Color.White)
                    )
                }
            }

            // 4. List of Referred Users
            if (filteredList.isEmpty()) {
                // When the current filter leaves no referrals, this single placeholder item stands
                // in for the whole list section.
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = "No referrals found", color = Color.Gray, fontSize = 14.sp)
                    }
                }
            } else {
                // No key is given, so Compose tracks these items by their position in
                // filteredList; every card receives the same threshold, bonus and colour.
                items(filteredList) { refUser ->
                    ReferralUserCard(refUser, requiredTasks, refBonus, primaryColor)
                }
            }
        }
    }
}

/**
 * Draws one referral as an avatar initial, name, phone and join date, a status badge and a task
 * progress bar. Its qualified test repeats the screen's completion predicate, so a card's styling
 * agrees with the filter it is listed under.
 */
@Composable
fun ReferralUserCard(user: ReferredUserItem, requiredTasks: Int, refBonus: Int, primaryColor: Color) {
    val isQualified = user.isRewarded || user.tasksCompleted >= requiredTasks
    // The divisor max(1, requiredTasks) keeps the division defined when the threshold is zero or
    // negative, and coerceIn clamps the result to 0..1. For example, 3 of 5 gives 0.6, 7 of 5
    // gives 1.4 and clamps to 1.0, and 2 tasks with a threshold of 0 divides by 1 and clamps to
    // 1.0. A rewarded referral with few tasks is styled as qualified while its bar stays short.
    val percentage = (user.tasksCompleted.toFloat() / Math.max(1, requiredTasks)).coerceIn(0f, 1f)
    // When percentage changes, the value animates from its previous number to the new target. On
    // first composition it starts at the target, so a card shows its bar already filled rather
    // than growing in.
    val animatedProgress by animateFloatAsState(targetValue = percentage, label = "progress")

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .background(if (isQualified) Color(0xFFE8F5E9) else Color(0xFFFFF7ED), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // take(1) gives an empty string for an empty name, leaving the circle
                        // blank; otherwise the first character is upper-cased.
                        Text(
                            text = user.name.take(1).uppercase(),
                            color = if (isQualified) Color(0xFF2E7D32) else Color(0xFFEA580C),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(text = user.name, color = Color(0xFF1E293B), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = "\ud83d\udcf1 ${user.phone} \u2022 Join: ${user.joinDate}",
                            color = Color(0xFF64748B),
                            fontSize = 12.sp
                        )
                    }
                }
                // The badge's text, fill and border all switch on isQualified, and only the
                // qualified label includes the refBonus amount.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (isQualified) Color(0xFFECFDF5) else Color(0xFFFFF7ED),
                    border = BorderStroke(1.dp, if (isQualified) Color(0xFFA7F3D0) else Color(0xFFFFEDD5))
                ) {
                    Text(
                        text = if (isQualified) "\u2705 \u0995\u09ae\u09BF\u09B6\u09A8 \u09AF\u09C1\u0995\u09CD\u09A4 (+$refBonus)" else "\u23f3 \u09aa\u09cd\u09b0\u09b8\u09c7\u09b8\u09bf\u0982",
                        color = if (isQualified) Color(0xFF047857) else Color(0xFFC2410C),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // Progress Stats Bar
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(text = "\u099f\u09BE\u09B8\u09CD\u0995 \u0995\u09AE\u09aa\u09cd\u09b2\u09bf\u09b6\u09A8 \u09aa\u09cd\u09b0\u0997\u09cd\u09b0\u09c7\u09B8:", color = Color(0xFF64748B), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    // The counts show the raw tasksCompleted even above the threshold, while the
                    // percentage uses the clamped fraction truncated by toInt. For example, 2 of 3
                    // gives 0.666… and shows 66%, and 7 of 5 shows 7 / 5 with 100%.
                    Text(
                        text = "${user.tasksCompleted} / $requiredTasks \u099f\u09BF \u099F\u09BE\u09B8\u09CD\u0995 \u09B8\u09AE\u09cd\u09aa\u09a8\u09cd\u09a8 (${(percentage * 100).toInt()}%)",
                        color = if (isQualified) Color(0xFF047857) else primaryColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Progress is passed as a lambda, so the indicator reads the animating value
                // itself; the fill turns green once the referral qualifies and otherwise uses the
                // screen's primary colour.
                LinearProgressIndicator(
                    progress = { animatedProgress },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = if (isQualified) Color(0xFF10B981) else primaryColor,
                    trackColor = Color(0xFFF1F5F9)
                )
            }
        }
    }
}
