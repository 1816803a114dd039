package com.example

/**
 * What the Android build generates for this app's debug build: MainActivity reads DEBUG to ask
 * the ad SDK for test ads.
 */
object BuildConfig {
    const val DEBUG = true
}
