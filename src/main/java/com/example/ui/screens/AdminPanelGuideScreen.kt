/*
 * Lets an admin set and check the backend URL. A guide card shows fixed setup steps, and a second
 * card holds a URL field, a Save URL button, a Test Connection button and their results. The field
 * starts from viewModel.getPhpBackendUrl() and reaches setPhpBackendUrl only when Save is pressed.
 * The test runs through testBackendConnection and reports back through a callback that clears the
 * busy flag and fills the result line. GuideCard gives both cards the same white rounded frame.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * Backend setup for admins: how to install api.php, the backend URL the app uses, and a
 * connection test whose result is shown under the buttons.
 */
@Composable
fun AdminPanelGuideScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    // Read again on each recomposition, so the top bar and buttons follow the view model's current
    // colour.
    val primaryColor = viewModel.primaryColor
    // Seeded once when the screen enters composition, and later typing stays local until Save is
    // pressed. A backend URL changed elsewhere does not refresh this field while the screen stays
    // shown.
    var url by remember { mutableStateOf(viewModel.getPhpBackendUrl()) }
    // Empty means no message, and the line under the buttons is drawn only when this holds text.
    var result by remember { mutableStateOf("") }
    // True from the moment a test starts until its callback runs. It disables the test button and
    // swaps its label to the busy text.
    var testing by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Backend Setup", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onNavigateBack, content = ComposableSingletonsNoticeScreen.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryColor)
            )
        },
        containerColor = Color(0xFFF4F7F9)
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Static instructions only. The example address inside this text is display text and
            // is never read by the code.
            item {
                GuideCard {
                    Text("\ud83d\udcd8 \u09b8\u09c7\u099f\u0986\u09aa \u0997\u09be\u0987\u09a1 (Setup Guide)", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Color(0xFF1E293B))
                    Text(
                        "\u09e7\u0964 \u0986\u09aa\u09a8\u09be\u09b0 \u09b9\u09cb\u09b8\u09cd\u099f\u09bf\u0982\u09af\u09bc\u09c7 api.php \u0986\u09aa\u09b2\u09cb\u09a1 \u0995\u09b0\u09c1\u09a8 (PHP + MySQL)\u0964\n" +
                            "\u09e8\u0964 api.php \u09a4\u09c7 \u09a1\u09be\u099f\u09be\u09ac\u09c7\u099c\u09c7\u09b0 \u09a8\u09be\u09ae, \u0987\u0989\u099c\u09be\u09b0 \u0993 \u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u09b2\u09bf\u0996\u09c1\u09a8\u0964\n" +
                            "\u09e9\u0964 \u09a8\u09bf\u099a\u09c7 api.php \u098f\u09b0 \u09aa\u09c1\u09b0\u09cb URL \u09a6\u09bf\u09af\u09bc\u09c7 Save \u0995\u09b0\u09c1\u09a8 (https://your-domain/api.php)\u0964\n" +
                            "\u09ea\u0964 Test Connection \u099a\u09c7\u09aa\u09c7 \u09b8\u0982\u09af\u09cb\u0997 \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09c1\u09a8\u0964",
                        fontSize = 13.sp,
                        color = Color(0xFF475569),
                        lineHeight = 19.sp
                    )
                }
            }
            item {
                GuideCard {
                    // Typing only updates local state, and nothing reaches the view model until
                    // Save URL is pressed.
                    OutlinedTextField(
                        value = url,
                        onValueChange = { url = it },
                        label = { Text("Backend URL (api.php)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A blank or whitespace-only field is refused with a message and nothing
                        // is saved. Otherwise the URL is saved with leading and trailing spaces
                        // removed, so stray spaces typed into the field are not stored.
                        Button(
                            onClick = {
                                if (url.isBlank()) {
                                    result = "\u26a0\ufe0f URL \u09b2\u09bf\u0996\u09c1\u09a8!"
                                } else {
                                    viewModel.setPhpBackendUrl(url.trim())
                                    result = "\u2705 URL \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7 (Saved)"
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                        ) { Text("Save URL", color = Color.White) }
                        // Disabled while a test runs, so a second test cannot start before the
                        // first callback arrives. Starting a test also empties the old result
                        // line.
                        OutlinedButton(
                            enabled = !testing,
                            onClick = {
                                testing = true
                                result = ""
                                viewModel.testBackendConnection { ok, message ->
                                    testing = false
                                    // The callback's ok flag only picks the prefix symbol, and the
                                    // message text comes from the view model unchanged.
                                    result = (if (ok) "\u2705 " else "\u274c ") + message
                                }
                            }
                        ) { Text(if (testing) "Testing..." else "Test Connection", color = primaryColor) }
                    }
                    if (result.isNotEmpty()) Text(result, fontSize = 13.sp, color = Color(0xFF1E293B))
                    // Drawn from the view model on every recomposition, apart from the local
                    // result line, so it can differ from the last test's message.
                    Text(viewModel.serverConnectionStatus, fontSize = 12.sp, color = Color(0xFF64748B))
                }
            }
        }
    }
}

/**
 * Shared frame for both cards: full width, 14dp corners and 2dp elevation, with children stacked
 * 10dp apart inside 16dp padding.
 */
@Composable
private fun GuideCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}
