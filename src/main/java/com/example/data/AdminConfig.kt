/*
 * Holds app-wide settings as one immutable value, with defaults for theme colors, titles, notice
 * texts, reward and withdrawal amounts, task and referral limits, support links and update
 * details.
 */
package com.example.data

/**
 * Every property has a default, so the no-argument constructor yields a complete config, and the
 * data-class copy(...) replaces single fields. Nothing is validated here: color strings are not
 * checked as hex, and the integer amounts and limits accept zero or negative values.
 */
data class AdminConfig(
    val primaryColorHex: String = "#FF6F00", // Default orange
    val secondaryColorHex: String = "#FF8C00",
    val appTitle: String = "MultiLink Earning Pro",
    val notice: String = "Welcome to MultiLink Earning Pro! Complete daily tasks and earn real rewards.",
    val minWithdraw: Int = 50,
    val withdrawActive: Boolean = true,
    val defaultReferBonus: Int = 20,
    val referrerBonus: Int = 50,
    val dailyBonusAmount: Int = 10,
    val taskCooldownMinutes: Int = 30,
    val requiredReferralTasks: Int = 10,
    val popupNoticeEnabled: Boolean = true,
    val popupNoticeTitle: String = "📢 বিশেষ ঘোষণা ও নিয়মাবলী",
    val popupNoticeMessage: String = "১। টাস্ক লিংকে ঢুকে অবশ্যই ১৫ সেকেন্ড সময় নিয়ে স্ক্রল করুন।\n২। প্রতিদিন একবার ২৪ ঘণ্টা পর পর ডেইলি বোনাস ক্লেইম করুন।\n৩। রেফারেল বোনাস পেতে হলে রেফারকৃত বন্ধুকে অবশ্যই ১০টি টাস্ক সম্পন্ন করতে হবে।\n৪। একটি ডিভাইসে ১টির বেশি একাউন্ট তৈরি করা সম্পূর্ণ নিষিদ্ধ।",
    val popupNoticeButton: String = "ঠিক আছে, কাজ শুরু করুন",
    val otpVerificationEnabled: Boolean = true,
    val workVideoUrl: String = "https://youtube.com",
    val telegramSupportUrl: String = "https://t.me",
    val telegramChannelUrl: String = "https://t.me",
    val appVersion: Int = 1,
    val appUpdateLink: String = "https://play.google.com/store/apps/details?id=com.aistudio.multilink",
    val appDownloadUrl: String = "https://app.download.example"
)
