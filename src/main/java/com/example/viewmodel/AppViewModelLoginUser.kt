/*
 * Logs a user in against the server first, falling back to locally held accounts that match by
 * phone or refer code plus password when the server gives no success. Either path sets the current
 * user, marks login and saves the session, but only the remote path syncs with the backend.
 */
package com.example.viewmodel

internal suspend fun AppViewModel.performLogin(
cleanPhone: String, pass: String,
onResult: (Boolean, String) -> Unit
) {
val remoteRes = com.example.data.api.performLogin(cleanPhone, deviceId, pass)
if (remoteRes is com.example.data.api.ApiResult.Success) {
val account = remoteRes.data
_currentUser.value = account
isLoggedIn = true
saveUserSession(cleanPhone, pass)
syncWithBackend()
onResult(true, "লগইন সফল হয়েছে! স্বাগতম ${account.name}।")
} else {
// Local offline fallback
val matchingAccount = _users.value.find {
(it.phone == cleanPhone || it.referCode == cleanPhone) && it.password == pass
}
if (matchingAccount != null) {
_currentUser.value = matchingAccount
isLoggedIn = true
saveUserSession(cleanPhone, pass)
onResult(true, "লগইন সফল হয়েছে!")
} else {
// A server error's own message is shown; any other non-success result gets the generic message.
val msg = if (remoteRes is com.example.data.api.ApiResult.Error) remoteRes.message else "ভুল মোবাইল নম্বর বা পাসওয়ার্ড!"
onResult(false, msg)
}
}
}
