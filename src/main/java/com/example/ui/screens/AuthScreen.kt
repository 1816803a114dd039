/*
 * Renders a login or register form whose fields live in remembered local state, with the mode flag
 * deciding which fields appear. Pressing the button sets a loading flag, clears the old message
 * and passes the field values to viewModel.loginUser or viewModel.registerUser together with one
 * shared callback. That callback clears loading, stores a success flag and text for display, and
 * on success calls onAuthSuccess. Toggling the mode changes only the visible fields and clears the
 * message; typed values are never reset.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

/**
 * Log in (phone, password) or register (name, phone, password, refer code). The checks and the
 * server call are the view model's; this screen shows its message and reports success.
 */
@Composable
fun AuthScreen(viewModel: AppViewModel, onAuthSuccess: () -> Unit) {
    val primaryColor = viewModel.primaryColor
    // The screen starts in login mode; name and referCode keep their values while hidden, so
    // switching back to register shows what was typed before.
    var isLoginMode by remember { mutableStateOf(true) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var referCode by remember { mutableStateOf("") }
    // While true the button is disabled, so a second request cannot start; only onResult sets it
    // back to false, so the button stays disabled until the view model calls back.
    var isLoading by remember { mutableStateOf(false) }
    // Null shows no message; otherwise the Boolean picks green or red and the String is the text
    // shown.
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // The same callback serves both login and register. Loading is cleared and the message stored
    // before onAuthSuccess runs, so the screen state is already final if navigation follows.
    val onResult: (Boolean, String) -> Unit = { ok, msg ->
        isLoading = false
        message = ok to msg
        if (ok) onAuthSuccess()
    }

    // Scrolling keeps the form reachable when the keyboard or a small screen leaves too little
    // height; the padding comes after verticalScroll, so it is part of the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF4F7F9))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(Icons.Default.AccountCircle, contentDescription = null, tint = primaryColor, modifier = Modifier.size(72.dp))
        Text(viewModel.adminConfig.appTitle, color = primaryColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    if (isLoginMode) "লগইন করুন (Login)" else "নতুন একাউন্ট খুলুন (Register)",
                    fontSize = 18.sp, fontWeight = FontWeight.Bold
                )
                // The name field exists only in register mode; in login mode its value is kept but
                // never sent.
                if (!isLoginMode) {
                    OutlinedTextField(
                        value = name, onValueChange = { name = it },
                        label = { Text("Full Name (আপনার নাম)") },
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                }
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it },
                    label = { Text("Mobile Number (মোবাইল নম্বর)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                // The transformation masks only what is drawn; the password state holds the plain
                // text that goes to the view model.
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    label = { Text("Password (পাসওয়ার্ড)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                // The label marks this field optional, so registerUser receives an empty string
                // when it is left blank.
                if (!isLoginMode) {
                    OutlinedTextField(
                        value = referCode, onValueChange = { referCode = it },
                        label = { Text("Refer Code (ঐচ্ছিক)") },
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                }

                // The Pair is destructured into the success flag, which picks the color, and the
                // text.
                message?.let { (ok, msg) ->
                    Text(
                        msg,
                        color = if (ok) Color(0xFF2E7D32) else Color(0xFFD32F2F),
                        fontSize = 13.sp, fontWeight = FontWeight.Medium
                    )
                }

                // Loading is set and the message cleared before the view model call. If the
                // callback ran synchronously inside that call, the reverse order would leave the
                // button stuck disabled and wipe the new message.
                Button(
                    onClick = {
                        isLoading = true
                        message = null
                        if (isLoginMode) viewModel.loginUser(phone, password, onResult)
                        else viewModel.registerUser(name, phone, password, referCode, onResult)
                    },
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
                ) {
                    // While a request is pending a spinner replaces the label, and the button
                    // shows disabled.
                    if (isLoading) {
                        CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                    } else {
                        Text(if (isLoginMode) "Login" else "Register", fontWeight = FontWeight.Bold)
                    }
                }

                // Clearing the message keeps one mode's result from appearing under the other.
                // isLoading is left alone, so a pending request still finishes and shows its
                // result in whichever mode is current.
                TextButton(
                    onClick = { isLoginMode = !isLoginMode; message = null },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        if (isLoginMode) "একাউন্ট নেই? নতুন একাউন্ট খুলুন" else "আগে থেকেই একাউন্ট আছে? লগইন করুন",
                        color = primaryColor, textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
