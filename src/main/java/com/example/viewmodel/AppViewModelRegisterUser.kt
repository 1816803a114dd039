package com.example.viewmodel

import com.example.data.UserAccount

internal suspend fun AppViewModel.performRegistration(
cleanName: String, cleanPhone: String, pass: String, referCode: String,
onResult: (Boolean, String) -> Unit
) {
val remoteRes = com.example.data.api.performRegister(cleanPhone, deviceId, cleanName, pass, referCode)
if (remoteRes is com.example.data.api.ApiResult.Success) {
val newUser = remoteRes.data
_users.value = _users.value + newUser
_currentUser.value = newUser
isLoggedIn = true

saveUserSession(cleanPhone, pass)
prefs.edit().apply {
putString("mlv_registered_device_bound", deviceId)
putString("mlv_registered_phone_bound", cleanPhone)
}.apply()
syncWithBackend()

onResult(true, "রেজিস্ট্রেশন সফল হয়েছে! স্বাগতম বোনাস 🪙 ${_adminConfig.value.defaultReferBonus} কয়েন যোগ হয়েছে।")
} else if (remoteRes is com.example.data.api.ApiResult.Error) {
val errMsg = remoteRes.message
// A refusal from the server is reported as is; only a server that can't be reached gets a local account
if (remoteRes.rejectedByServer) {
onResult(false, errMsg)
return
}
// Device-related errors are reported as is; any other error falls back to a local account
if (errMsg.contains("ডিভাইস", true) || errMsg.contains("device", true)) {
onResult(false, errMsg)
return
}
val newUser = UserAccount(
id = "USR${System.currentTimeMillis() % 10000}",
name = cleanName,
phone = cleanPhone,
password = pass,
referCode = cleanPhone,
referredBy = referCode,
deviceId = deviceId,
balance = _adminConfig.value.defaultReferBonus,
role = "USER"
)
_users.value = _users.value + newUser
_currentUser.value = newUser
isLoggedIn = true

saveUserSession(cleanPhone, pass)
prefs.edit().apply {
putString("mlv_registered_device_bound", deviceId)
putString("mlv_registered_phone_bound", cleanPhone)
}.apply()
onResult(true, "রেজিস্ট্রেশন সম্পন্ন হয়েছে! ($errMsg)")
}
}
