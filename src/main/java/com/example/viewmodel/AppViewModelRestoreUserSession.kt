package com.example.viewmodel

internal suspend fun AppViewModel.restoreUserSession(savedPhone: String) {
val result = com.example.data.api.ApiClient.fetchUserProfile(savedPhone)
if (result is com.example.data.api.ApiResult.Success) {
_currentUser.value = result.data
isLoggedIn = true
}
}
