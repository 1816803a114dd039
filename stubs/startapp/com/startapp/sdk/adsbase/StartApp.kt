// Stand-in for the StartApp ad SDK (com.startapp:inapp-sdk), which no registry here serves.
// It holds only the members MainActivity calls, shows no ads and contacts no ad server.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppSDK {
    @JvmStatic
    fun init(context: Context, appId: String, returnAdsEnabled: Boolean) {}

    @JvmStatic
    fun setTestAdsEnabled(enabled: Boolean) {}
}

object StartAppAd {
    @JvmStatic
    fun disableSplash() {}
}
