/*
 * Loads the admin-controlled app settings and the notice list in one GET request, and turns them
 * into an AdminConfig plus a list of NoticeItem. The work runs on the IO dispatcher because
 * OkHttp's synchronous execute blocks the thread. Each JSON field is read with an opt accessor
 * that falls back to a hard-coded default, so a partial server reply still yields a complete
 * config. Failures never escape as exceptions: a bad HTTP status, a status field other than
 * "success" and a thrown exception all come back as ApiResult.Error.
 */
package com.example.data.api

import android.util.Log
import com.example.data.AdminConfig
import com.example.data.NoticeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Returns Success only when the HTTP call succeeds, the body is non-empty and the JSON status
 * equals "success". Every other path returns Error with a message.
 */
suspend fun ApiClient.fetchSettings(): ApiResult<Pair<AdminConfig, List<NoticeItem>>> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$baseUrl?action=get_settings")
            .addSecurityHeaders()
            .get()
            .build()

        // execute() blocks the calling thread until the response arrives, which is why the whole
        // body is wrapped in withContext(Dispatchers.IO).
        val response = client.newCall(request).execute()
        // A missing body becomes an empty string, so the emptiness check below routes it to the
        // HTTP error branch instead of passing it to JSONObject.
        val bodyStr = response.body?.string() ?: ""
        
        // Both conditions must hold before parsing. For example, a 200 response with an empty body
        // takes the else branch and reports "HTTP Error: 200".
        if (response.isSuccessful && bodyStr.isNotEmpty()) {
            val json = JSONObject(bodyStr)
            // optString returns an empty string when status is absent, so a reply without that key
            // counts as a failure and reports its message field.
            if (json.optString("status") == "success") {
                val defaultPrimary = "#FF6F00"
                val primary = json.optString("primary_color", defaultPrimary)
                val secondary = json.optString("secondary_color", "#FF8C00")
                val appTitle = json.optString("app_title", "MultiLink Earning Pro")
                val popupNoticeMessageDefault = json.optString("popup_notice_message", "Welcome to MultiLink!")
                // optInt also converts numeric strings, so "50" and 50 both yield 50. A value that
                // cannot be read as a number falls back to the default.
                val minWithdraw = json.optInt("min_withdraw", 50)
                // The config field holds the inverse of the server's maintenance flag
                val withdrawActive = !json.optBoolean("maintenance_mode", false)
                // welcome_bonus is stored in the config as defaultReferBonus, so the server key
                // and the config field have different names.
                val welcomeBonus = json.optInt("welcome_bonus", 20)
                val referrerBonus = json.optInt("referrer_bonus", 50)
                val dailyBonus = json.optInt("daily_bonus", 10)
                val taskCooldown = json.optInt("task_cooldown_minutes", 30)
                val requiredReferralTasks = json.optInt("required_referral_tasks", 10)
                val popupNoticeEnabled = json.optBoolean("popup_notice_enabled", true)
                val popupNoticeTitle = json.optString("popup_notice_title", "📢 বিশেষ ঘোষণা ও নিয়মাবলী")
                val popupNoticeMessage = json.optString("popup_notice_message", 
                    "১। টাস্ক লিংকে ঢুকে অবশ্যই ১৫ সেকেন্ড অপেক্ষা করুন।\n" +
                    "২। প্রতিদিন একবার ২৪ ঘণ্টা পর পর ডেইলি বোনাস ক্লেইম করুন।\n" +
                    "৩। রেফার বোনাস পেতে রেফারকৃত বন্ধুকে অবশ্যই ১০টি টাস্ক শেষ করতে হবে।")
                val popupNoticeButton = json.optString("popup_notice_button", "ঠিক আছে, কাজ শুরু করুন")
                val otpVerificationEnabled = json.optBoolean("otp_verification_enabled", true)
                val workVideoUrl = json.optString("work_video_url", "https://youtube.com")
                val telegramSupportUrl = json.optString("telegram_support_url", "https://t.me")
                val telegramChannelUrl = json.optString("telegram_channel_url", "https://t.me")
                
                // App update fields
                val appVersion = json.optInt("app_version", 1)
                val appUpdateLink = json.optString("app_update_link", "https://play.google.com/store/apps/details?id=com.aistudio.multilink")
                val appDownloadUrl = json.optString("app_download_url", "https://downloads.example")

                // Some server keys map to differently named fields here, for example daily_bonus
                // to dailyBonusAmount and task_cooldown_minutes to taskCooldownMinutes. Check the
                // read lines above before renaming anything.
                val config = AdminConfig(
                    primaryColorHex = primary,
                    secondaryColorHex = secondary,
                    appTitle = appTitle,
                    popupNoticeMessage = popupNoticeMessageDefault,
                    minWithdraw = minWithdraw,
                    withdrawActive = withdrawActive,
                    defaultReferBonus = welcomeBonus,
                    referrerBonus = referrerBonus,
                    dailyBonusAmount = dailyBonus,
                    taskCooldownMinutes = taskCooldown,
                    requiredReferralTasks = requiredReferralTasks,
                    popupNoticeEnabled = popupNoticeEnabled,
                    popupNoticeTitle = popupNoticeTitle,
                    popupNoticeButton = popupNoticeButton,
                    otpVerificationEnabled = otpVerificationEnabled,
                    workVideoUrl = workVideoUrl,
                    telegramSupportUrl = telegramSupportUrl,
                    telegramChannelUrl = telegramChannelUrl,
                    appVersion = appVersion,
                    appUpdateLink = appUpdateLink,
                    appDownloadUrl = appDownloadUrl
                )

                val notices = mutableListOf<NoticeItem>()
                // A missing or non-array notices key gives null, which leaves the list empty
                // instead of failing the whole settings load.
                val noticesArray = json.optJSONArray("notices")
                if (noticesArray != null) {
                    for (i in 0 until noticesArray.length()) {
                        // getJSONObject throws if an element is not an object. The catch at the
                        // bottom then discards the whole result, including the config that was
                        // already parsed.
                        val obj = noticesArray.getJSONObject(i)
                        // A notice without an id gets its 1-based position, so the third notice
                        // becomes id 3. The content field is read from the server's message key.
                        notices.add(
                            NoticeItem(
                                id = obj.optInt("id", i + 1),
                                title = obj.optString("title", "Notice"),
                                content = obj.optString("message", ""),
                                date = obj.optString("created_at", "Today")
                            )
                        )
                    }
                }

                ApiResult.Success(Pair(config, notices))
            } else {
                ApiResult.Error(json.optString("message", "Failed to fetch settings"))
            }
        } else {
            // response.code is the HTTP status, so a server error of 500 yields "HTTP Error: 500".
            ApiResult.Error("HTTP Error: ${response.code}")
        }
    } catch (e: Exception) {
        // The exception is logged as a warning and its localized message is returned. When that
        // message is null, the caller gets "Network error".
        Log.w("ApiClient", "Failed to fetch settings: ${e.message}")
        ApiResult.Error(e.localizedMessage ?: "Network error")
    }
}
