package com.example.viewmodel

import com.example.data.api.ApiClient
import com.example.data.api.ApiResult

internal suspend fun AppViewModel.runFetchAdminMicroTaskSubmissions(status: String) {
        val res = ApiClient.adminFetchMicroTaskSubmissions(status)
        if (res is ApiResult.Success && res.data.isNotEmpty()) {
            val remoteList = res.data
            // Keep local submissions that the server list doesn't contain
            val remoteIds = remoteList.map { it.id }.toSet()
            val localOnly = _microTaskSubmissions.value.filter { it.id !in remoteIds }
            _microTaskSubmissions.value = remoteList + localOnly
        }
        // On error or an empty result, the current list is kept
    }
