/*
 * Gives the user two ways to reach support, plus a way to leave feedback. The two Telegram buttons
 * open the channel URL and the support URL from viewModel.adminConfig in whatever app handles
 * ACTION_VIEW. The feedback button and the back arrow only call the callbacks they were given. All
 * of it sits in one fixed card.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * Support: the configured Telegram channel and support group links, and the way to the feedback
 * form.
 */
@Composable
fun SupportScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit, onNavigateFeedback: () -> Unit) {
    val context = LocalContext.current
    val primaryColor = viewModel.primaryColor
    // One helper builds a view intent for a given URL string, so the two Telegram buttons differ
    // only in the URL they pass.
    val openLink = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSupportScreen.topBarTitle,
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = ComposableSingletonsSupportScreen.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryColor)
            )
        },
        containerColor = Color(0xFFF4F7F9)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("যেকোনো সমস্যা বা প্রশ্নে আমাদের সাথে যোগাযোগ করুন", color = Color(0xFF1E293B), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The URL is read from adminConfig at the moment of the tap, so a config that
                    // changes after the screen was drawn is still used.
                    OutlinedButton(
                        onClick = { openLink(viewModel.adminConfig.telegramChannelUrl) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, Color(0xFF0284C7)),
                        content = ComposableSingletonsSupportScreen.telegramChannelButtonContent
                    )
                    // The same helper and the same styling as the channel button, but this one
                    // uses telegramSupportUrl.
                    OutlinedButton(
                        onClick = { openLink(viewModel.adminConfig.telegramSupportUrl) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, Color(0xFF0284C7)),
                        content = ComposableSingletonsSupportScreen.telegramGroupButtonContent
                    )
                    // Feedback does not open a link; it calls onNavigateFeedback, the same way the
                    // profile screen's feedback card does.
                    Button(
                        onClick = onNavigateFeedback,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryColor),
                        content = ComposableSingletonsSupportScreen.feedbackButtonContent
                    )
                }
            }
        }
    }
}
