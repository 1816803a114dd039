/*
 * Holds fixed composable lambdas for a support screen's top bar and action buttons, kept as fields
 * of one singleton so the same instances are reused across compositions. The title and back icon
 * take no receiver. The three button contents are RowScope extensions, so callers must invoke them
 * inside a Row-based slot such as a button's content. None of them take parameters or hold state,
 * so every call draws the same text, icons and colors.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsSupportScreen {
  @JvmField
  val topBarTitle: @Composable () -> Unit = {
    Text(
        text = "Help & Support (সহায়তা)",
        color = Color.White,
        fontWeight = FontWeight.Bold,)
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts; click handling must come from the
   * caller, since this lambda only draws the icon.
   */
  @JvmField
  val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White,)
  }

  /**
   * The icon's null contentDescription leaves the adjacent Text as the button's only accessible
   * label.
   */
  @JvmField
  val feedbackButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.RateReview,
        contentDescription = null,
        tint = Color.White,)
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "মতামত ও অভিযোগ পাঠান (Feedback)",
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,)
  }

  @JvmField
  val telegramChannelButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = null,
        tint = Color(0xFF0284C7),)
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "টেলিগ্রাম চ্যানেলে যুক্ত হোন",
        color = Color(0xFF0284C7),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,)
  }

  /**
   * Same layout and tint as the channel entry; only the label differs.
   */
  @JvmField
  val telegramGroupButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = null,
        tint = Color(0xFF0284C7),)
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "টেলিগ্রাম সাপোর্ট গ্রুপে যুক্ত হোন",
        color = Color(0xFF0284C7),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,)
  }
}
