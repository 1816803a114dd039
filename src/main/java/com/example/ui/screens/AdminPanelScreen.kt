/*
 * Shows the admin panel behind a login gate and lets an admin work on config, users, withdrawals,
 * tasks, micro tasks, proofs, notices and withdraw methods, one section at a time. Each form keeps
 * its text in remembered snapshot state inside AdminPanelScreen, checks it on save and hands a
 * built item to the view model, whose lists then drive what each section shows. Config fields are
 * described once in configFields, which both fills the text map and turns the texts back into a
 * config. Micro tasks are edited in an overlay dialog whose state holders are shared with the card
 * class, so the card's edit button fills them before opening it.
 */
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
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.example.data.AdminConfig
import com.example.data.TaskItem
import com.example.data.WithdrawMethodItem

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

/**
 * These names are both the chip labels and the keys of the section switch below, so a name here
 * with no matching branch would show an empty list. The first entry, Config, is the section shown
 * on opening.
 */
private val adminSections = listOf("Config", "Users", "Withdrawals", "Tasks", "Micro Tasks", "Proofs", "Notices", "Methods")

/** One editable AdminConfig value: its label, its value, and the config with a typed text put in (null: not a number). */
private class ConfigField(val label: String, val read: (AdminConfig) -> Any, val write: AdminConfig.(String) -> AdminConfig?)

/**
 * Wraps an Int setter so the text is trimmed and parsed first. " 25 " becomes 25, while "2.5" or
 * "" gives null and marks the field as not a number.
 */
private fun intField(label: String, read: (AdminConfig) -> Int, set: AdminConfig.(Int) -> AdminConfig) =
    ConfigField(label, read) { text -> text.trim().toIntOrNull()?.let { set(it) } }

/**
 * This order is both the order fields appear in the Config section and the order they are applied
 * on save. Labels double as keys of the text map, so each must be unique. Boolean fields parse
 * with String.toBoolean, so "true" in any letter case is on and any other text is off. Plain text
 * fields never fail; colour, URL and link fields are trimmed, while titles and messages are kept
 * as typed.
 */
private val configFields = listOf(
    ConfigField("Theme Colour Hex", { it.primaryColorHex }) { copy(primaryColorHex = it.trim()) },
    ConfigField("Secondary Colour Hex", { it.secondaryColorHex }) { copy(secondaryColorHex = it.trim()) },
    ConfigField("App Title", { it.appTitle }) { copy(appTitle = it) },
    ConfigField("Home Notice", { it.notice }) { copy(notice = it) },
    intField("Daily Bonus Amount", { it.dailyBonusAmount }) { copy(dailyBonusAmount = it) },
    intField("Min Withdraw (Coins)", { it.minWithdraw }) { copy(minWithdraw = it) },
    ConfigField("Withdraw Active", { it.withdrawActive }) { copy(withdrawActive = it.toBoolean()) },
    intField("Welcome Refer Bonus", { it.defaultReferBonus }) { copy(defaultReferBonus = it) },
    intField("Referrer Bonus", { it.referrerBonus }) { copy(referrerBonus = it) },
    intField("Required Referral Tasks", { it.requiredReferralTasks }) { copy(requiredReferralTasks = it) },
    intField("Task Cooldown (Minutes)", { it.taskCooldownMinutes }) { copy(taskCooldownMinutes = it) },
    ConfigField("Popup Notice Enabled", { it.popupNoticeEnabled }) { copy(popupNoticeEnabled = it.toBoolean()) },
    ConfigField("Popup Title", { it.popupNoticeTitle }) { copy(popupNoticeTitle = it) },
    ConfigField("Popup Message", { it.popupNoticeMessage }) { copy(popupNoticeMessage = it) },
    ConfigField("Popup Button", { it.popupNoticeButton }) { copy(popupNoticeButton = it) },
    ConfigField("OTP Verification Enabled", { it.otpVerificationEnabled }) { copy(otpVerificationEnabled = it.toBoolean()) },
    ConfigField("Work Video URL", { it.workVideoUrl }) { copy(workVideoUrl = it.trim()) },
    ConfigField("Telegram Support URL", { it.telegramSupportUrl }) { copy(telegramSupportUrl = it.trim()) },
    ConfigField("Telegram Channel URL", { it.telegramChannelUrl }) { copy(telegramChannelUrl = it.trim()) },
    intField("App Version", { it.appVersion }) { copy(appVersion = it) },
    ConfigField("App Update Link", { it.appUpdateLink }) { copy(appUpdateLink = it.trim()) },
    ConfigField("App Download URL", { it.appDownloadUrl }) { copy(appDownloadUrl = it.trim()) }
)

/**
 * The admin panel: a login gate unless the user is an admin, then one section at a time. Every
 * change goes through the view model; the result of the last action shows under the sections.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminPanelScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val primaryColor = viewModel.primaryColor
    // The system back gesture and the top bar's icon both go through this, so closeAdmin runs
    // before the screen is left by either path.
    val leave = { viewModel.closeAdmin(); onNavigateBack() }
    BackHandler(onBack = leave)

    // Survives recomposition but not leaving the screen, so reopening the panel starts on Config.
    var section by remember { mutableStateOf(adminSections[0]) }
    var message by remember { mutableStateOf("") }
    // Used as the review callback for proofs. The success flag is dropped and only the text
    // reaches the message line.
    val showResult: (Boolean, String) -> Unit = { _, text -> message = text }
    // Index 0 is the phone and index 1 the password, in the same order as the login card's labels,
    // because FormCard binds labels to values by index.
    val login = remember { mutableStateListOf("", "") }
    // Reloaded whenever the view model's config changes (a save or a sync)
    val cfgTexts = remember(viewModel.adminConfig) {
        // Each field's current value becomes text: a minWithdraw of 500 becomes "500" and a
        // Boolean true becomes "true". The map is rebuilt whenever adminConfig compares unequal to
        // the last one, which discards any unsaved typing.
        mutableStateMapOf(*configFields.map { it.label to it.read(viewModel.adminConfig).toString() }.toTypedArray())
    }
    // Holds title, reward, duration and URL, matching the Tasks card's four labels by index.
    val taskForm = remember { mutableStateListOf("", "", "", "") }
    // Null while adding. A row's edit action sets it, and it then both retitles the card and makes
    // save edit instead of add.
    var editingTask by remember { mutableStateOf<TaskItem?>(null) }
    // Holds title and content, in the order of the notice card's labels.
    val noticeForm = remember { mutableStateListOf("", "") }
    // Holds name, min coins, coin rate, taka amount, currency symbol, account hint and
    // instruction: seven slots for the seven labels of the Methods card.
    val methodForm = remember { mutableStateListOf("", "", "", "", "", "", "") }
    var editingMethod by remember { mutableStateOf<WithdrawMethodItem?>(null) }
    // Starts at Pending, so opening Proofs first loads pending submissions.
    var proofStatus by remember { mutableStateOf("Pending") }

    // The micro task dialog's fields, written by AdminMicroTaskCardContent's edit button too
    val editingMicroTask = remember { mutableStateOf<MicroTaskItem?>(null) }
    val mtTitle = remember { mutableStateOf("") }
    val mtCategory = remember { mutableStateOf("") }
    val mtReward = remember { mutableStateOf("") }
    val mtWorkers = remember { mutableStateOf("") }
    // Starts at 1, but both the add button and a card's edit button overwrite it before the dialog
    // opens.
    val mtScreenshots = remember { mutableIntStateOf(1) }
    val mtPrompt = remember { mutableStateOf("") }
    val mtDescription = remember { mutableStateOf("") }
    val mtImageUrl = remember { mutableStateOf("") }
    val mtLink = remember { mutableStateOf("") }
    val mtActive = remember { mutableStateOf(true) }
    // Opening is always done by setting this last, after the other fields are loaded.
    val mtDialog = remember { mutableStateOf(false) }

    // The effect exists only while Proofs is selected, and leaving the section removes it.
    // Returning to Proofs, or picking another status chip, runs the fetch again with the current
    // status, "All" included.
    if (section == "Proofs") {
        LaunchedEffect(proofStatus) { viewModel.fetchAdminMicroTaskSubmissions(proofStatus) }
    }

    // The Box lets the micro task dialog be drawn after the Scaffold, so it sits on top of it.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Admin Control Panel", color = Color.White, fontWeight = FontWeight.Bold) },
                    navigationIcon = { IconButton(onClick = leave, content = ComposableSingletonsNoticeScreen.backIcon) },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryColor)
                )
            },
            containerColor = Color(0xFFF4F7F9)
        ) { padding ->
            val allowed = viewModel.currentUser?.role == "ADMIN" || viewModel.isAdminAuthenticated
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                // The section chooser and the last result stay in view above the list
                if (allowed) FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Picking a section also clears the last message, so an old result is not
                    // shown under another section.
                    adminSections.forEach { name ->
                        Chip(name, section == name, primaryColor) { section = name; message = "" }
                    }
                }
                if (message.isNotEmpty()) {
                    Text(message, color = Color(0xFF1E293B), fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp))
                }
                // weight(1f) gives the list the height left over after the chips and message, so
                // those stay fixed while the list scrolls.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Without access only the login card is added, and return@LazyColumn leaves
                    // the builder so none of the sections below are built.
                    if (!allowed) {
                        item {
                            FormCard("\ud83d\udd10 \u0985\u09cd\u09af\u09be\u09a1\u09ae\u09bf\u09a8 \u09b2\u0997\u0987\u09a8 (Admin Login)", listOf("Admin Phone", "Password"), login, "Login", primaryColor) {
                                // The phone is trimmed but the password is passed as typed. A
                                // successful login clears the message, and a failed one shows the
                                // wrong-credentials text.
                                message = if (viewModel.authenticateAdmin(login[0].trim(), login[1])) "" else
                                    "\u274c \u09ad\u09c1\u09b2 \u0985\u09cd\u09af\u09be\u09a1\u09ae\u09bf\u09a8 \u09ab\u09cb\u09a8 \u09ac\u09be \u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1! (Wrong admin credentials)"
                            }
                        }
                        return@LazyColumn
                    }
                    // There is no else branch, so a section name with no case adds no items.
                    when (section) {
                        "Config" -> item {
                            AdminCard {
                                configFields.forEach { f ->
                                    val text = cfgTexts[f.label] ?: ""
                                    // The control is chosen by the type of the live config value,
                                    // not by the text. A Boolean field therefore always gets a
                                    // switch, even if its text is not "true" or "false".
                                    if (f.read(viewModel.adminConfig) is Boolean) {
                                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                            Text(f.label, fontSize = 14.sp)
                                            // The switch is on only when the text parses as true.
                                            // Toggling writes back "true" or "false", which the
                                            // field's writer parses again on save.
                                            Switch(checked = text.toBoolean(), onCheckedChange = { cfgTexts[f.label] = it.toString() })
                                        }
                                    } else {
                                        AdminField(f.label, text) { cfgTexts[f.label] = it }
                                    }
                                }
                                AdminButton("Save Config", primaryColor) {
                                    var cfg = viewModel.adminConfig
                                    // Each field's writer runs on the config built so far: a
                                    // non-null result becomes the new cfg, while a null one leaves
                                    // cfg as it was and puts the field in bad. For example, with
                                    // Min Withdraw typed as "abc" and everything else valid, bad
                                    // holds that one field, and the other fields still change only
                                    // the local cfg.
                                    val bad = configFields.filter { f -> f.write(cfg, cfgTexts[f.label] ?: "")?.also { cfg = it } == null }
                                    // The config is sent only when every field parsed. Any failure
                                    // sends nothing and lists the failing labels, separated by
                                    // commas.
                                    if (bad.isEmpty()) {
                                        viewModel.updateAdminConfig(cfg)
                                        message = "\u2705 \u0995\u09a8\u09ab\u09bf\u0997\u09be\u09b0\u09c7\u09b6\u09a8 \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7 (Config saved)"
                                    } else {
                                        message = "\u26a0\ufe0f \u09b8\u0982\u0996\u09cd\u09af\u09be \u09a6\u09bf\u09a8 (Number needed): " + bad.joinToString { it.label }
                                    }
                                }
                            }
                        }
                        "Users" -> items(viewModel.users) { u ->
                            AdminCard {
                                Text("${u.name} (${u.role})", fontWeight = FontWeight.Bold, color = Color(0xFF1E293B))
                                Text("\ud83d\udcf1 ${u.phone} \u2022 \ud83e\ude99 ${u.balance}" + if (u.isBlocked) " \u2022 \u26d4 Blocked" else "", fontSize = 12.sp, color = Color(0xFF64748B))
                                // Keyed on the user's id and balance, so each row keeps its own
                                // text. The field resets to the stored value whenever the view
                                // model reports a new balance.
                                var balance by remember(u.id, u.balance) { mutableStateOf(u.balance.toString()) }
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    AdminField("Balance", balance, Modifier.weight(1f)) { balance = it }
                                    AdminButton("Set", primaryColor) {
                                        // Parsed after trimming. Input that is not a number, such
                                        // as "10a", sends nothing and shows the number-needed
                                        // message.
                                        balance.trim().toIntOrNull()?.let { viewModel.updateUserBalance(u.id, it) }
                                            ?: run { message = "\u26a0\ufe0f \u09b8\u0982\u0996\u09cd\u09af\u09be \u09a6\u09bf\u09a8 (Number needed): Balance" }
                                    }
                                    // The button's label and colour follow isBlocked, while the
                                    // view model's toggle gets only the user id.
                                    AdminButton(if (u.isBlocked) "Unblock" else "Block", if (u.isBlocked) Color(0xFF2E7D32) else Color.Red) { viewModel.toggleBlockUser(u.id) }
                                }
                            }
                        }
                        "Withdrawals" -> items(viewModel.withdrawals) { w ->
                            AdminCard {
                                Text("${w.method} \u2022 \ud83e\ude99 ${w.amount}", fontWeight = FontWeight.Bold, color = Color(0xFF1E293B))
                                Text("\ud83d\udcf1 ${w.userPhone} \u2192 ${w.accountNumber} \u2022 ${w.date} \u2022 ${w.status}", fontSize = 12.sp, color = Color(0xFF64748B))
                                // Approve and Reject are offered only while the status is exactly
                                // "Pending"; other statuses show the details alone.
                                if (w.status == "Pending") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    AdminButton("Approve", Color(0xFF2E7D32)) { viewModel.approveWithdrawal(w.id) }
                                    AdminButton("Reject", Color.Red) { viewModel.rejectWithdrawal(w.id) }
                                }
                            }
                        }
                        "Tasks" -> {
                            item {
                                // onCancel is a lambda only while a task is being edited, so the
                                // Cancel button appears only then. Pressing it drops the edit and
                                // empties the form.
                                FormCard(if (editingTask == null) "\u2795 Add Task" else "\u270f\ufe0f Edit Task", listOf("Task Title", "Reward (Coins)", "Duration (Seconds)", "Task URL"), taskForm, "Save Task", primaryColor,
                                    onCancel = editingTask?.let { { editingTask = null; taskForm.fill("") } }) {
                                    val reward = taskForm[1].trim().toIntOrNull()
                                    val duration = taskForm[2].trim().toIntOrNull()
                                    // The title must have a non-blank character, and reward and
                                    // duration must parse as integers after trimming. The URL may
                                    // be empty.
                                    if (taskForm[0].isBlank() || reward == null || duration == null) {
                                        message = "\u26a0\ufe0f \u099f\u09be\u09b8\u09cd\u0995\u09c7\u09b0 \u09a8\u09be\u09ae, \u09b0\u09bf\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u0993 \u09b8\u09ae\u09af\u09bc \u09a6\u09bf\u09a8 (Title, reward and duration needed)"
                                    } else {
                                        // While editing, the original task is copied, so its id
                                        // and any fields not in the form are kept. Otherwise
                                        // addNewTask gets the four values.
                                        editingTask?.let { viewModel.addOrEditTask(it.copy(title = taskForm[0].trim(), reward = reward, durationSeconds = duration, url = taskForm[3].trim())) }
                                            ?: viewModel.addNewTask(taskForm[0].trim(), reward, duration, taskForm[3].trim())
                                        message = "\u2705 Task saved: ${taskForm[0].trim()}"
                                        // The reset happens only after a successful save, so a
                                        // failed check keeps what was typed.
                                        editingTask = null
                                        taskForm.fill("")
                                    }
                                }
                            }
                            // The edit action loads the task into the form as text and switches
                            // the card to edit mode. A reward of 10 and a duration of 30 become
                            // "10" and "30".
                            items(viewModel.tasks) { t ->
                                ListRow(t.title, "\ud83e\ude99 ${t.reward} \u2022 \u23f1 ${t.durationSeconds}s \u2022 ${t.url}", primaryColor,
                                    onEdit = { editingTask = t; taskForm.setAll(t.title, t.reward.toString(), t.durationSeconds.toString(), t.url) },
                                    onDelete = { viewModel.deleteTask(t.id) })
                            }
                        }
                        "Micro Tasks" -> {
                            item {
                                AdminButton("\u2795 Add Micro Task", primaryColor) {
                                    // A default MicroTaskItem supplies the starting category,
                                    // reward, worker count, screenshot count, prompt and
                                    // description, so the dialog opens with the data class
                                    // defaults. Title, image URL and link start empty, and the
                                    // task starts active.
                                    val blank = MicroTaskItem(id = 0, title = "")
                                    // Null marks the dialog as adding, so save then builds a fresh
                                    // item with a new id.
                                    editingMicroTask.value = null
                                    mtTitle.value = ""
                                    mtCategory.value = blank.category
                                    mtReward.value = blank.reward.toString()
                                    mtWorkers.value = blank.totalWorkers.toString()
                                    mtScreenshots.intValue = blank.requiredScreenshots
                                    mtPrompt.value = blank.textProofPrompt
                                    mtDescription.value = blank.description
                                    mtImageUrl.value = ""
                                    mtLink.value = ""
                                    mtActive.value = true
                                    mtDialog.value = true
                                }
                            }
                            items(viewModel.microTasks) { t ->
                                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                                    // A new card object is built for each composition, but it gets
                                    // the same shared state holders. Its edit button therefore
                                    // writes into the very fields the dialog below reads.
                                    AdminMicroTaskCardContent(
                                        t, viewModel, primaryColor, context, editingMicroTask, mtTitle, mtCategory, mtReward, mtWorkers,
                                        mtScreenshots, mtPrompt, mtDescription, mtImageUrl, mtLink, mtActive, mtDialog
                                    ).Content(this)
                                }
                            }
                        }
                        "Proofs" -> {
                            item {
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Picking a chip changes proofStatus, which both refilters the
                                    // list below and restarts the fetch effect.
                                    listOf("All", "Pending", "Approved", "Rejected").forEach { s -> Chip(s, proofStatus == s, primaryColor) { proofStatus = s } }
                                }
                            }
                            // "All" keeps every submission, and any other chip keeps only exact
                            // status matches. Entries from an earlier fetch whose status differs
                            // are therefore hidden.
                            items(viewModel.microTaskSubmissions.filter { proofStatus == "All" || it.status == proofStatus }) { s ->
                                AdminCard {
                                    Text("${s.taskTitle} \u2022 \ud83e\ude99 +${s.taskReward}", fontWeight = FontWeight.Bold, color = Color(0xFF1E293B))
                                    Text("\ud83d\udc64 ${s.userName} \u2022 ${s.userPhone} \u2022 ${s.submittedAt}", fontSize = 12.sp, color = Color(0xFF64748B))
                                    Text("\ud83d\udcdd ${s.textProof}", fontSize = 13.sp)
                                    // Blank slots are dropped before numbering, so if only the
                                    // second screenshot is set, its button reads "Screenshot 1".
                                    // runCatching swallows any failure to start the viewer, such
                                    // as no app being able to open the link.
                                    listOf(s.screenshot1, s.screenshot2, s.screenshot3).filter { it.isNotBlank() }.forEachIndexed { i, url ->
                                        TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }) {
                                            Text("\ud83d\udcf8 Screenshot ${i + 1}", color = primaryColor)
                                        }
                                    }
                                    // The admin note is added to the status line only when it is
                                    // not empty.
                                    Text("Status: ${s.status}" + if (s.adminNote.isNotEmpty()) " \u2022 ${s.adminNote}" else "", fontSize = 12.sp, color = Color(0xFF64748B))
                                    if (s.status == "Pending") {
                                        // Keyed on the submission id, so each pending card keeps
                                        // its own note across recompositions.
                                        var note by remember(s.id) { mutableStateOf("") }
                                        AdminField("Admin Note", note) { note = it }
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Both buttons send the same note, and the view
                                            // model's reply text is shown through showResult.
                                            AdminButton("Approve", Color(0xFF2E7D32)) { viewModel.reviewMicroTaskSubmission(s.id, true, note, showResult) }
                                            AdminButton("Reject", Color.Red) { viewModel.reviewMicroTaskSubmission(s.id, false, note, showResult) }
                                        }
                                    }
                                }
                            }
                        }
                        "Notices" -> {
                            item {
                                FormCard("\u2795 Add Notice", listOf("Notice Title", "Notice Content"), noticeForm, "Publish Notice", primaryColor) {
                                    // Both title and content must have non-blank text. On success
                                    // both are trimmed before publishing and the form is emptied.
                                    if (noticeForm.any { it.isBlank() }) {
                                        message = "\u26a0\ufe0f \u09b6\u09bf\u09b0\u09cb\u09a8\u09be\u09ae \u0993 \u09ac\u09bf\u09ac\u09b0\u09a3 \u09b2\u09bf\u0996\u09c1\u09a8 (Title and content needed)"
                                    } else {
                                        viewModel.addNotice(noticeForm[0].trim(), noticeForm[1].trim())
                                        message = "\u2705 Notice published"
                                        noticeForm.fill("")
                                    }
                                }
                            }
                            // Notices have no edit action, so ListRow shows only delete for them.
                            items(viewModel.notices) { n ->
                                ListRow(n.title, "${n.date} \u2022 ${n.content}", primaryColor, onDelete = { viewModel.deleteNotice(n.id) })
                            }
                        }
                        "Methods" -> {
                            item {
                                FormCard(if (editingMethod == null) "\u2795 Add Withdraw Method" else "\u270f\ufe0f Edit Withdraw Method",
                                    listOf("Method Name", "Min Coins", "Coin Rate", "Taka Amount", "Currency Symbol", "Account Hint", "Instruction"), methodForm, "Save Method", primaryColor,
                                    onCancel = editingMethod?.let { { editingMethod = null; methodForm.fill("") } }) {
                                    // Min coins and coin rate must be integers, and the taka
                                    // amount must be a decimal such as "50.5". The currency
                                    // symbol, hint and instruction may be left empty.
                                    val min = methodForm[1].trim().toIntOrNull()
                                    val rate = methodForm[2].trim().toIntOrNull()
                                    val taka = methodForm[3].trim().toDoubleOrNull()
                                    if (methodForm[0].isBlank() || min == null || rate == null || taka == null) {
                                        message = "\u26a0\ufe0f \u09a8\u09be\u09ae \u0993 \u09b8\u0982\u0996\u09cd\u09af\u09be\u0997\u09c1\u09b2\u09cb \u09a6\u09bf\u09a8 (Name, min coins, rate and amount needed)"
                                    } else {
                                        // Adding gives an id of "MTH_" followed by the current
                                        // time in milliseconds. Editing keeps the original item,
                                        // so its id and any fields not in the form carry over.
                                        val base = editingMethod ?: WithdrawMethodItem(id = "MTH_" + System.currentTimeMillis(), name = "")
                                        // Empty optional fields fall back to the base item's
                                        // value, which is the data class default when adding. The
                                        // single Instruction field fills both instruction and
                                        // instructions.
                                        viewModel.addOrUpdateWithdrawMethod(
                                            base.copy(
                                                name = methodForm[0].trim(), minCoins = min, coinRate = rate, takaAmount = taka,
                                                currencySymbol = methodForm[4].trim().ifEmpty { base.currencySymbol },
                                                accountHint = methodForm[5].trim().ifEmpty { base.accountHint },
                                                instruction = methodForm[6].trim().ifEmpty { base.instruction },
                                                instructions = methodForm[6].trim().ifEmpty { base.instructions }
                                            )
                                        )
                                        message = "\u2705 Method saved: ${methodForm[0].trim()}"
                                        editingMethod = null
                                        methodForm.fill("")
                                    }
                                }
                            }
                            // Edit loads the method into the form, and Double.toString shows an
                            // amount of 50 as "50.0". The switch flips the active flag through the
                            // view model, passing only the id.
                            items(viewModel.withdrawMethods) { m ->
                                ListRow(m.name, "Min \ud83e\ude99 ${m.minCoins} \u2022 ${m.coinRate} coins = ${m.currencySymbol}${m.takaAmount}", primaryColor,
                                    active = m.isActive, onToggle = { viewModel.toggleWithdrawMethodActive(m.id) },
                                    onEdit = {
                                        editingMethod = m
                                        methodForm.setAll(m.name, m.minCoins.toString(), m.coinRate.toString(), m.takaAmount.toString(), m.currencySymbol, m.accountHint, m.instruction)
                                    },
                                    onDelete = { viewModel.deleteWithdrawMethod(m.id) })
                            }
                        }
                    }
                }
            }
        }

        // The micro task dialog, drawn over the panel in the same window
        if (mtDialog.value) {
            // Declared inside the dialog's branch, so the error is forgotten when the dialog
            // closes and starts empty on the next open.
            var error by remember { mutableStateOf("") }
            // Composed after the screen's own handler, so while the dialog is shown, back closes
            // only the dialog instead of leaving the panel.
            BackHandler { mtDialog.value = false }
            // The dimmed backdrop fills the window, and its empty pointerInput makes it take
            // touches. Taps outside the card therefore do not reach the panel beneath, and they do
            // not close the dialog either.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).pointerInput(Unit) {}, contentAlignment = Alignment.Center) {
                Card(Modifier.padding(20.dp).fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(if (editingMicroTask.value == null) "\u2795 New Micro Task" else "\u270f\ufe0f Edit Micro Task", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                        AdminField("Title", mtTitle.value) { mtTitle.value = it }
                        AdminField("Category", mtCategory.value) { mtCategory.value = it }
                        AdminField("Reward (Coins)", mtReward.value) { mtReward.value = it }
                        AdminField("Total Workers", mtWorkers.value) { mtWorkers.value = it }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("\ud83d\udcf8", fontSize = 14.sp)
                            (0..3).forEach { n -> Chip("$n", mtScreenshots.intValue == n, primaryColor) { mtScreenshots.intValue = n } }
                        }
                        AdminField("Text Proof Prompt", mtPrompt.value) { mtPrompt.value = it }
                        AdminField("Description", mtDescription.value) { mtDescription.value = it }
                        AdminField("Image URL", mtImageUrl.value) { mtImageUrl.value = it }
                        AdminField("Task Link", mtLink.value) { mtLink.value = it }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Active", modifier = Modifier.weight(1f))
                            Switch(checked = mtActive.value, onCheckedChange = { mtActive.value = it })
                        }
                        if (error.isNotEmpty()) Text(error, color = Color(0xFFC62828), fontSize = 12.sp)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = { mtDialog.value = false }) { Text("Cancel") }
                            TextButton(onClick = {
                                val reward = mtReward.value.trim().toIntOrNull()
                                val workers = mtWorkers.value.trim().toIntOrNull()
                                if (mtTitle.value.isBlank() || reward == null || workers == null) {
                                    error = "\u26a0\ufe0f \u09a8\u09be\u09ae, \u09b0\u09bf\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u0993 \u0995\u09b0\u09cd\u09ae\u09c0 \u09b8\u0982\u0996\u09cd\u09af\u09be \u09a6\u09bf\u09a8 (Title, reward and workers needed)"
                                } else {
                                    // A new task's id is one more than the highest existing id, or
                                    // 1 when there are none; with ids 3 and 7 the next is 8. When
                                    // editing, the original item is the base, so its id and other
                                    // fields are kept.
                                    val base = editingMicroTask.value ?: MicroTaskItem(id = (viewModel.microTasks.maxOfOrNull { it.id } ?: 0) + 1, title = "")
                                    // Title, category, image URL and link are trimmed, while the
                                    // prompt and description are kept as typed.
                                    viewModel.addOrEditMicroTask(
                                        base.copy(
                                            title = mtTitle.value.trim(), category = mtCategory.value.trim(), reward = reward, totalWorkers = workers,
                                            requiredScreenshots = mtScreenshots.intValue, textProofPrompt = mtPrompt.value, description = mtDescription.value,
                                            imageUrl = mtImageUrl.value.trim(), taskLink = mtLink.value.trim(), isActive = mtActive.value
                                        )
                                    )
                                    message = "\u2705 Micro task saved: ${mtTitle.value.trim()}"
                                    // The dialog closes only on a valid save. A failed check keeps
                                    // it open with the error shown.
                                    mtDialog.value = false
                                }
                            }) { Text("Save", color = primaryColor, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Writes values by position, so the list must be at least as long as the values given. Slots past
 * the last value keep their text.
 */
private fun SnapshotStateList<String>.setAll(vararg values: String) = values.forEachIndexed { i, v -> this[i] = v }

/**
 * Clears every slot in place and keeps the list's size, so FormCard's label indexes still match.
 */
private fun SnapshotStateList<String>.fill(value: String) = indices.forEach { this[it] = value }

@Composable
private fun AdminCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
private fun AdminField(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        modifier = modifier,
        visualTransformation = if (label == "Password") PasswordVisualTransformation() else VisualTransformation.None
    )
}

@Composable
private fun AdminButton(text: String, color: Color, onClick: () -> Unit) {
    Button(onClick = onClick, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = color)) {
        Text(text, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    // A selected chip takes the given colour with white text.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = color, selectedLabelColor = Color.White)
    )
}

/** A card of text fields over one list of values, with a save button (and cancel while editing). */
@Composable
private fun FormCard(
    title: String,
    labels: List<String>,
    values: SnapshotStateList<String>,
    button: String,
    color: Color,
    onCancel: (() -> Unit)? = null,
    onSave: () -> Unit
) {
    AdminCard {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color(0xFF1E293B))
        // Labels and values are paired by index, so values needs at least as many entries as
        // labels. Each keystroke writes into the caller's list.
        labels.forEachIndexed { i, label -> AdminField(label, values[i]) { values[i] = it } }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AdminButton(button, color, onSave)
            // Cancel appears only when the caller passes onCancel.
            if (onCancel != null) TextButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}

/** One listed item: title, detail line, and the actions it has (active switch, edit, delete). */
@Composable
private fun ListRow(
    title: String,
    detail: String,
    color: Color,
    active: Boolean? = null,
    onToggle: () -> Unit = {},
    onEdit: (() -> Unit)? = null,
    onDelete: () -> Unit
) {
    AdminCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, color = Color(0xFF1E293B))
                Text(detail, fontSize = 12.sp, color = Color(0xFF64748B), maxLines = 2)
            }
            // The switch appears only when active is given. It ignores the new checked value and
            // just calls onToggle, so its next state depends on the caller passing the updated
            // flag.
            if (active != null) Switch(
                checked = active,
                onCheckedChange = { onToggle() },
                modifier = Modifier.semantics { contentDescription = "Active: $title" },
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = color)
            )
            // The edit button is optional, while delete is always shown.
            if (onEdit != null) IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Edit: $title", tint = color) }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete: $title", tint = Color.Red) }
        }
    }
}
