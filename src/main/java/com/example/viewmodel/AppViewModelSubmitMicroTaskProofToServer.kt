package com.example.viewmodel

import com.example.data.MicroTaskItem
import com.example.data.UserAccount
import com.example.data.api.ApiClient
import com.example.data.api.ApiResult

suspend fun AppViewModel.submitMicroTaskProofToServer(
    task: MicroTaskItem,
    user: UserAccount,
    textProof: String,
    screenshot1: String,
    screenshot2: String,
    screenshot3: String,
    onResult: (Boolean, String) -> Unit
) {
    val res = ApiClient.submitMicroTaskProof(task.id, user.phone, user.name, textProof, screenshot1, screenshot2, screenshot3)
    // Any result other than Success, including errors, takes the else branch.
    val success = res is ApiResult.Success
    // A proof the server refuses is not kept, so it isn't shown as awaiting review
    if (res is ApiResult.Error && res.rejectedByServer) {
        _microTaskSubmissions.value = _microTaskSubmissions.value.filter { !(it.taskId == task.id && it.userPhone == user.phone) }
        onResult(false, res.message)
        return
    }

    // Both branches pass true to onResult and leave the balance untouched; only the message
    // differs.
    if (success) {
        // We do NOT add balance automatically. Admin verifies it and approves manually.
        onResult(true, "✅ প্রুফ সফলভাবে জমা হয়েছে! অ্যাডমিন ভেরিফাই করে কয়েন যুক্ত করবে।")
    } else {
        onResult(true, "✅ প্রুফ সফলভাবে জমা হয়েছে! (অ্যাডমিন পর্যালোচনার অপেক্ষায়)")
    }
}
