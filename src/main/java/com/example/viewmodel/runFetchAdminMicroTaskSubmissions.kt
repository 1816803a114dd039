package com.example.viewmodel

import com.example.data.api.ApiClient
import com.example.data.api.ApiResult

internal suspend fun AppViewModel.runFetchAdminMicroTaskSubmissions(status: String) {
        val res = ApiClient.adminFetchMicroTaskSubmissions(status)
        if (res is ApiResult.Success) {
            val remoteList = res.data
            // Keep local submissions that the server list doesn't contain
            // and whose status was not fetched: the server's list, even empty, stands for that status
            val remoteIds = remoteList.map { it.id }.toSet()
            val localOnly = _microTaskSubmissions.value.filter { it.id !in remoteIds }
                .filter { status != "All" && it.status != status }
            _microTaskSubmissions.value = remoteList + localOnly
        }
        // On error, the current list is kept
    }
