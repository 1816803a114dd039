/*
 * A static help screen with a card of fixed Bengali steps and a button to watch a video. The steps
 * point to Start Task, Micro Tasks, Daily Bonus and Withdraw. The button hands the
 * admin-configured video URL to Android as an ACTION_VIEW intent, so whichever installed app
 * handles that link opens it. Nothing is remembered here. The URL is read from
 * viewModel.adminConfig at the moment of the tap, so a config that arrives after the screen opened
 * is still used.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayCircle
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * How to work in the app, and a button that opens the configured work video link.
 */
@Composable
fun WorkVideoScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    // LocalContext can only be read in composable scope, so it is captured here for use inside the
    // click lambda.
    val context = LocalContext.current
    val primaryColor = viewModel.primaryColor

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Work Video (কাজের নিয়ম)", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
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
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("কিভাবে কাজ করবেন? (How to work)", color = Color(0xFF1E293B), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The four numbered steps and the closing pointer to the video are joined with
                    // newlines into one Text. A 20 sp line height spreads them apart, since the
                    // font size is 13 sp.
                    Text(
                        "১। Start Task থেকে লিংকে ঢুকে নির্ধারিত সময় অপেক্ষা করুন, তারপর রিওয়ার্ড ক্লেইম করুন।\n" +
                            "২। Micro Tasks এ কাজ শেষ করে স্ক্রিনশট ও তথ্য দিয়ে প্রুফ জমা দিন।\n" +
                            "৩। প্রতিদিন Daily Bonus নিন এবং বন্ধুদের রেফার করে কমিশন আয় করুন।\n" +
                            "৪। পর্যাপ্ত কয়েন হলে Withdraw থেকে টাকা উত্তোলন করুন।\n" +
                            "বিস্তারিত জানতে নিচের ভিডিওটি দেখুন।",
                        color = Color(0xFF475569),
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                    // Uri.parse does not check the URL. The intent goes to whichever app handles
                    // its scheme, and startActivity throws ActivityNotFoundException when no app
                    // can.
                    Button(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.adminConfig.workVideoUrl))) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                    ) {
                        // The icon is decorative, so it has no content description; the label
                        // beside it carries the meaning.
                        Icon(Icons.Default.PlayCircle, contentDescription = null, tint = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text("ভিডিও দেখুন (Watch Video)", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
