/*
 * Loads the user's total level earnings and referral list from the server; on error both keep
 * their old values, and the fetching flag is cleared either way.
 */
package com.example.viewmodel

import com.example.data.api.ApiClient
import com.example.data.api.ApiResult
import com.example.data.api.fetchReferrals

internal suspend fun AppViewModel.runFetchReferrals(userPhone: String) {
    when (val remoteResult = ApiClient.fetchReferrals(userPhone)) {
        is ApiResult.Success -> {
            _totalLevelEarnings.value = remoteResult.data.first
            _referralsList.value = remoteResult.data.second
        }
        is ApiResult.Error -> {}
    }
    _isFetchingReferrals.value = false
}
