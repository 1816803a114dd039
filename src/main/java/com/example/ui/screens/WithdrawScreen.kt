/*
 * Builds the withdrawal form and the user's withdrawal history from view-model data. Active
 * withdrawal methods become selectable cards. The chosen method drives the account field, a
 * digits-only coin field and a live payout preview. The request goes to requestWithdraw with a
 * (success, message) callback. Selection, inputs and the last message are remembered locally. The
 * method list, balance and history are read again from the view model on every recomposition.
 * History is the view model's withdrawals filtered to the current user's phone.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel
import java.util.Locale

/**
 * Withdraw: pick an active method, enter the account and the coins (the converted amount is shown),
 * request; the view model checks minimum, balance and account. Below, the user's withdrawals.
 */
@Composable
fun WithdrawScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    val primaryColor = viewModel.primaryColor
    val user = viewModel.currentUser
    // Inactive methods are dropped before selection is resolved, so a method turned off while
    // chosen simply disappears from the list.
    val methods = viewModel.withdrawMethods.filter { it.isActive }
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Falls back to the first active method when nothing is chosen yet or the chosen id is no
    // longer active, so a method is always highlighted while any exist. With no active methods
    // this is null and the form below is hidden.
    val method = methods.find { it.id == selectedId } ?: methods.firstOrNull()
    // One account string is shared by all methods, so switching methods keeps what was typed.
    var account by remember { mutableStateOf("") }
    var coins by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Withdraw (টাকা উত্তোলন)", color = Color.White, fontWeight = FontWeight.Bold) },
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
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // With no signed-in user the balance shows as 0.
                Text("ব্যালেন্স: 🪙 ${user?.balance ?: 0} Coins", color = primaryColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            item { Text("পেমেন্ট মেথড নির্বাচন করুন", color = Color(0xFF1E293B), fontWeight = FontWeight.Bold) }
            // Cards have no key and are matched by position in the filtered list.
            items(methods) { m ->
                val selected = m.id == method?.id
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { selectedId = m.id },
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = if (selected) BorderStroke(2.dp, primaryColor) else null
                ) {
                    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Tapping the radio button or anywhere on the card sets the same id.
                        RadioButton(selected = selected, onClick = { selectedId = m.id })
                        Column {
                            Text(m.name, color = Color(0xFF1E293B), fontWeight = FontWeight.Bold)
                            // Shows the minimum and the rate, for example minCoins 500, coinRate
                            // 100 and takaAmount 10 read "Min: 500 Coins • 100 Coins = " then the
                            // method's symbol and 10.
                            Text(
                                "Min: ${m.minCoins} Coins • ${m.coinRate} Coins = ${m.currencySymbol}${m.takaAmount}",
                                color = Color(0xFF64748B), fontSize = 12.sp
                            )
                        }
                    }
                }
            }
            // The form appears only when at least one active method exists; otherwise the list
            // goes straight from the methods to the history.
            if (method != null) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(method.instruction, color = Color(0xFF64748B), fontSize = 12.sp)
                            OutlinedTextField(
                                value = account,
                                onValueChange = { account = it },
                                label = { Text(method.accountHint) },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                            OutlinedTextField(
                                value = coins,
                                onValueChange = { coins = it.filter(Char::isDigit) },
                                label = { Text("কয়েন পরিমাণ (Coins)") },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                modifier = Modifier.fillMaxWidth()
                            )
                            // Payout preview: coins divided by coinRate, times takaAmount. A rate
                            // below 1 is treated as 1, so the division never uses zero or a
                            // negative rate. Example: 250 coins at coinRate 100 and takaAmount 10
                            // gives 250 / 100 * 10 = 25.00; an empty field shows 0.00.
                            val amount = (coins.toIntOrNull() ?: 0).toDouble() / maxOf(1, method.coinRate) * method.takaAmount
                            Text(
                                "আপনি পাবেন: ${method.currencySymbol}${String.format(Locale.US, "%.2f", amount)}",
                                color = Color(0xFF2E7D32), fontWeight = FontWeight.SemiBold
                            )
                            // Sends the method id, the account as typed and the coin count (0 when
                            // empty or unparsable); the minimum, balance and account checks are
                            // done by the view model. On success only the coin field is cleared,
                            // so the account stays for the next request.
                            Button(
                                onClick = {
                                    viewModel.requestWithdraw(method.id, account, coins.toIntOrNull() ?: 0) { ok, msg ->
                                        message = ok to msg
                                        if (ok) coins = ""
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                            ) {
                                Text("Withdraw Request (উত্তোলন করুন)", color = Color.White, fontWeight = FontWeight.Bold)
                            }
                            // The last result shows green on success and red on failure, and it
                            // stays until the next request replaces it.
                            message?.let { (ok, text) ->
                                Text(text, color = if (ok) Color(0xFF2E7D32) else Color(0xFFC62828), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            item { Text("উত্তোলনের ইতিহাস (My Withdrawals)", color = Color(0xFF1E293B), fontWeight = FontWeight.Bold) }
            // Only entries whose userPhone equals the current user's phone are listed; with no
            // user the filter compares against null.
            items(viewModel.withdrawals.filter { it.userPhone == user?.phone }) { w ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text("${w.method} • ${w.accountNumber}", color = Color(0xFF1E293B), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text("🪙 ${w.amount} Coins • ${w.date}", color = Color.Gray, fontSize = 12.sp)
                        }
                        // Status display is delegated to EarningStatusBadge, the same badge used
                        // for earnings.
                        EarningStatusBadge(w.status)
                    }
                }
            }
        }
    }
}
