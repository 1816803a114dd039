package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.viewmodel.AppViewModel

// PLACEHOLDER: replaced by the real screen
@Composable
fun WorkVideoScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    Text("WorkVideoScreen")
}
