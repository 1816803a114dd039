/*
 * Lets the user browse micro tasks, open one, fill in its proof and send it, and follow their past
 * submissions, all on one screen that switches between a list view and a detail view. Which view
 * shows depends on selectedId: it is null for the list and a task id for the detail. The tab
 * index, the text proof, the three screenshot slots, the slot being picked and the last result
 * message are all held locally in remembered state. Both the submit button and the task list go
 * through the view model, which loads the data once on entry and answers each submission through a
 * callback. Closing the detail, whether by the top bar arrow or by system back, goes through
 * closeDetail, so the form is always emptied on the way out.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * Micro tasks: the available list, a task's detail with the proof form (text and as many
 * screenshots as the task asks, picked with the system picker), and the user's own submissions.
 * The view model checks the proof and the one-submission-per-user rule.
 */
@Composable
fun MicroTasksScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val primaryColor = viewModel.primaryColor
    var tab by remember { mutableStateOf(0) }
    var selectedId by remember { mutableStateOf<Int?>(null) }
    var textProof by remember { mutableStateOf("") }
    // Three fixed slots, one for each screenshot argument of submitMicroTaskProof; an empty string
    // means no image was chosen for that slot.
    val shots = remember { mutableStateListOf("", "", "") }
    // One picker launcher serves every slot, so the slot index is stored here just before launch
    // and read back when the result arrives.
    var pickingSlot by remember { mutableStateOf(0) }
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // GetContent returns null when the user cancels, and in that case the slot keeps whatever it
    // held before; only the content URI string is stored, not the image itself.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) shots[pickingSlot] = uri.toString()
    }

    // Keyed on Unit, so both fetches run once when the screen enters composition and not on each
    // recomposition; they run again only if the screen leaves and comes back.
    LaunchedEffect(Unit) {
        viewModel.fetchMicroTasks()
        viewModel.fetchUserMicroTaskHistory()
    }

    // Looked up by id on every composition in microTasks, not in availableMicroTasks; if the task
    // drops out of that list, selected turns null and the list view shows again.
    val selected = viewModel.microTasks.find { it.id == selectedId }
    val closeDetail = {
        selectedId = null
        textProof = ""
        for (i in shots.indices) shots[i] = ""
    }
    // Enabled only while a task is open, so system back first closes the detail, and only a second
    // back leaves the screen through the normal back handling.
    BackHandler(enabled = selected != null) { closeDetail() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selected?.title ?: "Micro Tasks (মাইক্রো টাস্ক)", color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = { if (selected != null) closeDetail() else onNavigateBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryColor)
            )
        },
        containerColor = Color(0xFFF4F7F9)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The tabs are hidden in the detail view, but tab itself is not reset, so closing a
            // task returns to whichever tab was showing before.
            if (selected == null) {
                TabRow(selectedTabIndex = tab, containerColor = Color.White, contentColor = primaryColor) {
                    Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Available Tasks") })
                    Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("My Submissions") })
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Placed as the first list item, so the result line scrolls away with the content;
                // true shows it green and false shows it red.
                message?.let { (ok, text) ->
                    item { Text(text, color = if (ok) Color(0xFF2E7D32) else Color(0xFFC62828), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                }
                if (selected != null) {
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("🪙 ${selected.reward} Coins • ${selected.category}", color = primaryColor, fontWeight = FontWeight.Bold)
                                Text(selected.description, color = Color(0xFF334155), fontSize = 13.sp)
                                if (selected.taskLink.isNotBlank()) {
                                    // Sends the task link to whatever app handles ACTION_VIEW; the
                                    // button appears only when the link has non-blank text.
                                    OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selected.taskLink))) }) {
                                        Text("Open Task Link (লিংকে যান)")
                                    }
                                }
                                OutlinedTextField(
                                    value = textProof,
                                    onValueChange = { textProof = it },
                                    label = { Text(selected.textProofPrompt) },
                                    modifier = Modifier.fillMaxWidth()
                                )
                                // The clamp keeps the loop inside the three slots: a task asking
                                // for 2 gets slots 0 and 1, one asking for 5 still gets only 3,
                                // and zero or a negative number gives no screenshot buttons.
                                for (i in 0 until selected.requiredScreenshots.coerceIn(0, 3)) {
                                    OutlinedButton(onClick = { pickingSlot = i; picker.launch("image/*") }) {
                                        Text("Select Screenshot ${i + 1} (স্ক্রিনশট)")
                                    }
                                    // Shows the raw content URI string of the chosen image as
                                    // confirmation.
                                    if (shots[i].isNotEmpty()) Text("📎 ${shots[i]}", color = Color(0xFF64748B), fontSize = 11.sp)
                                }
                                Button(
                                    onClick = {
                                        viewModel.submitMicroTaskProof(selected.id, textProof, shots[0], shots[1], shots[2]) { ok, msg ->
                                            message = ok to msg
                                            // Only a success clears the form and returns to the
                                            // list, with the message still showing; after a
                                            // failure the text and screenshots stay in place so
                                            // the user can correct them and try again.
                                            if (ok) closeDetail()
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                                ) {
                                    Text("Submit Proof (জমা দিন)", color = Color.White, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                } else if (tab == 0) {
                    // Empty list: one placeholder line is shown, and the items call adds nothing
                    // after it.
                    val available = viewModel.availableMicroTasks
                    if (available.isEmpty()) item { Text("এই মুহূর্তে কোনো মাইক্রো টাস্ক নেই", color = Color.Gray) }
                    items(available) { task ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Text(task.title, color = Color(0xFF1E293B), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    "🪙 ${task.reward} Coins • ${task.category} • ${task.completedWorkers}/${task.totalWorkers} workers",
                                    color = Color(0xFF64748B), fontSize = 12.sp
                                )
                                Button(
                                    onClick = { selectedId = task.id; message = null },
                                    colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                                ) {
                                    Text("View & Submit (কাজ করুন)")
                                }
                            }
                        }
                    }
                } else {
                    val mine = viewModel.userMicroTaskSubmissions
                    if (mine.isEmpty()) item { Text("আপনি এখনো কোনো প্রুফ জমা দেননি", color = Color.Gray) }
                    items(mine) { sub ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // weight(1f) makes the title take the free width, so a long
                                    // title wraps instead of pushing the badge off the right edge.
                                    Text(sub.taskTitle, color = Color(0xFF1E293B), fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                    EarningStatusBadge(sub.status)
                                }
                                Text("🪙 ${sub.taskReward} Coins • ${sub.submittedAt}", color = Color.Gray, fontSize = 12.sp)
                                // The admin note line appears only when the note text is not
                                // empty.
                                if (sub.adminNote.isNotEmpty()) {
                                    Text("Admin note: ${sub.adminNote}", color = Color(0xFF475569), fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Status chip of a submission or withdrawal: green when approved, red when rejected, amber otherwise. */
@Composable
internal fun EarningStatusBadge(status: String) {
    // Matching is exact and case-sensitive, so "approved" in lower case, or any status not listed
    // here, falls into the amber branch.
    val (bg, fg) = when (status) {
        "Approved", "Success" -> Color(0xFFE8F5E9) to Color(0xFF1B5E20)
        "Rejected" -> Color(0xFFFFEBEE) to Color(0xFFC62828)
        else -> Color(0xFFFFF8E1) to Color(0xFFF57F17)
    }
    Surface(shape = RoundedCornerShape(8.dp), color = bg) {
        Text(status, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
    }
}
