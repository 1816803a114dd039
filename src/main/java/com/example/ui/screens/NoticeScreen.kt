/*
 * Shows the view model's notices as a scrolling list of cards, in the same order the list holds
 * them. Each card shows the title with a megaphone, the content, and the date. When the list is
 * empty, a single centred placeholder line takes its place. Back navigation is handed to the
 * caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * The notice board: the view model's notices (the server's after a sync), each with title,
 * content and date.
 */
@Composable
fun NoticeScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    val primaryColor = viewModel.primaryColor
    // Read once per composition and used both for the empty check and for the cards, so both
    // always see the same list.
    val notices = viewModel.notices

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsNoticeScreen.topBarTitle,
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = ComposableSingletonsNoticeScreen.backIcon)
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
            // The placeholder is an extra list item; with no notices, items(notices) below emits
            // nothing, so the placeholder is the only row.
            if (notices.isEmpty()) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        Text("কোনো নোটিশ নেই (No notices)", color = Color.Gray, fontSize = 14.sp)
                    }
                }
            }
            // No key is given, so the cards are keyed by position; inserting a notice at the front
            // shifts the identity of every card after it.
            items(notices) { notice ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("📢 ${notice.title}", color = primaryColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        // The fixed lineHeight keeps longer, multi-line notice content evenly
                        // spaced.
                        Text(notice.content, color = Color(0xFF334155), fontSize = 13.sp, lineHeight = 19.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("📅 ${notice.date}", color = Color.Gray, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
