package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.MicroTaskItem
import com.example.viewmodel.AppViewModel

/**
 * Holds one task card's inputs; every state holder belongs to the caller, so the edit button
 * writes straight into the caller's dialog fields.
 */
private class AdminMicroTaskCardContent(
    private val task: MicroTaskItem,
    private val viewModel: AppViewModel,
    private val primaryColor: Color,
    private val context: Context,
    private val editingTaskState: MutableState<MicroTaskItem?>,
    private val titleState: MutableState<String>,
    private val categoryState: MutableState<String>,
    private val rewardStrState: MutableState<String>,
    private val totalWorkersStrState: MutableState<String>,
    private val requiredScreenshotsState: MutableIntState,
    private val textProofPromptState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val imageUrlState: MutableState<String>,
    private val taskLinkState: MutableState<String>,
    private val isActiveState: MutableState<Boolean>,
    private val showDialogState: MutableState<Boolean>
) {
    /**
     * Must be called from composable code and redraws from the current task on every
     * recomposition.
     */
    @Composable
    fun Content(column: ColumnScope) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = primaryColor.copy(alpha = 0.12f)
                    ) {
                        Text(
                            text = task.category,
                            color = primaryColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Reward is joined as plain text, so a reward of 25 reads "+25 Coins" after
                    // the leading symbol.
                    Text(
                        text = "\ud83e\ude99 +" + task.reward + " Coins",
                        color = Color(0xFF2E7D32),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                // The switch keeps no state of its own: it shows task.isActive, and a toggle only
                // hands the view model a copy with the new flag. The card changes once an updated
                // task is passed in.
                Switch(
                    checked = task.isActive,
                    onCheckedChange = { checked ->
                        viewModel.addOrEditMicroTask(task.copy(isActive = checked))
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = primaryColor
                    )
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = task.title,
                color = Color(0xFF1E293B),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Long descriptions are cut to two lines; the full text is still loaded into the edit
            // dialog.
            Text(
                text = task.description,
                color = Color(0xFF64748B),
                fontSize = 12.sp,
                maxLines = 2
            )
            Spacer(modifier = Modifier.height(10.dp))
            Divider(color = Color(0xFFF1F5F9))
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Slots filled vs. total, plus required screenshot count
                Text(
                    text = "\u09b8\u09cd\u09b2\u099f: " + task.completedWorkers + " / " + task.totalWorkers +
                        " \u099c\u09a8 \u2022 \ud83d\udcf8 " + task.requiredScreenshots + " Screenshot",
                    color = Color.DarkGray,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
                Row {
                    // Reward and total workers go into text fields as strings, e.g. 50 becomes
                    // "50". The required screenshot count stays an int. showDialogState is set
                    // last, after every field already holds this task's values.
                    IconButton(onClick = {
                        // Load the task into the edit dialog fields
                        editingTaskState.value = task
                        titleState.value = task.title
                        categoryState.value = task.category
                        rewardStrState.value = task.reward.toString()
                        totalWorkersStrState.value = task.totalWorkers.toString()
                        requiredScreenshotsState.intValue = task.requiredScreenshots
                        textProofPromptState.value = task.textProofPrompt
                        descriptionState.value = task.description
                        imageUrlState.value = task.imageUrl
                        taskLinkState.value = task.taskLink
                        isActiveState.value = task.isActive
                        showDialogState.value = true
                    }) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit", tint = primaryColor)
                    }
                    // Removal is left to the view model, which receives the task's id.
                    IconButton(onClick = {
                        viewModel.deleteMicroTask(task.id)
                    }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color.Red)
                    }
                }
            }
        }
    }
}

// PLACEHOLDER: replaced by the real screen
@Composable
fun AdminPanelScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    Text("AdminPanelScreen")
}

