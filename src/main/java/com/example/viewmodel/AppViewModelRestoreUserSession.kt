package com.example.viewmodel

internal suspend fun AppViewModel.restoreUserSession(savedPhone: String) {
val result = com.example.data.api.ApiClient.fetchUserProfile(savedPhone)
if (result is com.example.data.api.ApiResult.Success) {
// A login made while the profile was on its way wins over the saved session
if (prefs.getString("mlv_saved_phone", null) != savedPhone) return
_currentUser.value = result.data
isLoggedIn = true
}
}
