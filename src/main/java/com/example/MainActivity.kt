package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // StartApp is set up before setContent, so ads requested from the UI find the SDK ready.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false)
        StartAppAd.disableSplash()
        // Debug builds get test ads; release builds get live ones.
        StartAppSDK.setTestAdsEnabled(BuildConfig.DEBUG)

        enableEdgeToEdge()
        setContent {
            MultiLinkVisitApp()
        }
    }
}
