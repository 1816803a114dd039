package com.example.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.MessageDigest

/**
 * Device identity and fraud signals: the device id that binds one account to one phone, root and
 * emulator checks, and the signature sent with every API request (X-App-Signature).
 */
object SecurityManager {

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return if (androidId.isNullOrEmpty()) "DEV-" + sha256(Build.FINGERPRINT + Build.MODEL).take(16) else androidId
    }

    fun isRooted(): Boolean {
        val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su")
        return Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
    }

    fun isEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") ||
            Build.PRODUCT.contains("sdk")
    }

    /** Hex SHA-256 of the phone and the request time, so the server can tie a request to both. */
    fun generateApiSignature(phone: String, timestamp: Long): String = sha256("$phone:$timestamp")

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
