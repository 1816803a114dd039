/*
 * Runs the phone-verification flow for the current user in two phases, held in remembered local
 * state. Before a send succeeds, only the send button is shown. After that, the code field, the
 * verify button and the resend button appear. Every network step goes through the view model with
 * a (success, message) callback; the callback stores the pair for display. A successful send flips
 * otpSent, and a successful verify calls onVerificationSuccess. Busy flags and the resend cooldown
 * live in the view model, not here, so this screen only reflects them.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * Verifies the signed-in user's number: send the OTP, resend it after the view model's cooldown,
 * type the code and verify. Each step's message from the view model is shown.
 */
@Composable
fun VerificationScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit, onVerificationSuccess: () -> Unit) {
    val primaryColor = viewModel.primaryColor
    // Can be null; the phone then shows as blank and the verified line is hidden.
    val user = viewModel.currentUser
    // Plain remember, not rememberSaveable, so leaving the screen or rotating returns to the send
    // phase even if a code was already sent.
    var otpSent by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // The latest result as (success, text); null means nothing has been reported yet, and each new
    // result replaces the previous one.
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Used by both send and resend so they report the same way. A failed first send leaves otpSent
    // false, so the send button stays for a retry. A failed resend keeps the entry phase, since
    // otpSent is already true.
    val onSendResult: (Boolean, String) -> Unit = { ok, msg ->
        message = ok to msg
        if (ok) otpSent = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("মোবাইল নম্বর ভেরিফিকেশন", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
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
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Default.VerifiedUser, contentDescription = null, tint = primaryColor, modifier = Modifier.size(48.dp))
                    Text("আপনার নম্বর: ${user?.phone ?: ""}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // This line only informs; the send and verify controls are still offered to an
                    // already verified user.
                    if (user?.isVerified == true) {
                        Text("✅ আপনার নম্বর ভেরিফাই করা আছে (Verified)", color = Color(0xFF2E7D32), fontSize = 13.sp)
                    }

                    if (!otpSent) {
                        // Disabled while the view model reports a send in progress, so repeated
                        // taps cannot start a second send before the first answers.
                        Button(
                            onClick = { viewModel.requestSendOtp(onResult = onSendResult) },
                            enabled = !viewModel.isSendingOtp,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                        ) {
                            Text("Send OTP (ওটিপি পাঠান)", fontWeight = FontWeight.Bold)
                        }
                    } else {
                        // NumberPassword brings up a digit keyboard and masks the entry, but the
                        // value is not filtered, so pasted non-digits are kept and sent as typed.
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            label = { Text("OTP Code (ওটিপি কোড)") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                        )
                        // The code is passed exactly as entered, even when empty; any length or
                        // format check is left to requestVerifyOtp.
                        Button(
                            onClick = {
                                viewModel.requestVerifyOtp(otp = code) { ok, msg ->
                                    message = ok to msg
                                    // Navigation happens only on success and is left to the
                                    // caller; a failure keeps the user here with the red message.
                                    if (ok) onVerificationSuccess()
                                }
                            },
                            enabled = !viewModel.isVerifyingOtp,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                        ) {
                            // While verifying, the button is disabled and its label gives way to a
                            // small white spinner, so the button keeps its size.
                            if (viewModel.isVerifyingOtp) {
                                CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                            } else {
                                Text("Verify (ভেরিফাই করুন)", fontWeight = FontWeight.Bold)
                            }
                        }
                        // Read during composition, so the label and enabled state change each time
                        // the view model updates the countdown. Example: at 45 the button reads
                        // "Resend OTP (45s)" and is disabled; at 0 it shows the normal label and
                        // can be tapped if no send is running.
                        val cooldown = viewModel.otpCooldownSeconds
                        OutlinedButton(
                            onClick = { viewModel.requestResendOtp(onResult = onSendResult) },
                            enabled = cooldown <= 0L && !viewModel.isSendingOtp,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(if (cooldown > 0) "Resend OTP (${cooldown}s)" else "Resend OTP (আবার পাঠান)")
                        }
                    }

                    // Green for success and red for failure; it sits below both phases, so a send
                    // error stays visible on the first phase.
                    message?.let { (ok, msg) ->
                        Text(msg, color = if (ok) Color(0xFF2E7D32) else Color(0xFFD32F2F), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}
