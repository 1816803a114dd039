/*
 * Holds ready-made composable lambdas for a referrals screen: top-bar pieces, copy and share
 * icons, and a placeholder card for an empty list. Each is a val on one object, so every lambda is
 * built once and the same instance is handed to each slot that takes it. The placeholder card
 * takes the placeholder column as its Card content, so that pair depends on declaration order.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.GroupOff
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Kotlin initializes an object's vals on first access to the object, in the order they are
 * written.
 */
internal object ComposableSingletonsMyReferralsScreen {

    /**
     * Color and weight are fixed inside the lambda, so any bar that hosts it shows white bold text
     * whatever its own defaults.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        Text(
            text = "My Referrals & Earnings", color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The "Back" description is the label accessibility services announce for this arrow.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Back", tint = Color.White
        )
    }

    /**
     * No tint is given, so the icon takes LocalContentColor from whatever composable hosts it.
     */
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy"
        )
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Share"
        )
    }

    /**
     * ColumnScope receiver matches the Card content slot that emptyListCard fills with this
     * lambda.
     */
    internal val emptyListContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null description marks the icon as decorative, so accessibility services skip it
            // and read the text below.
            Icon(
                imageVector = Icons.Default.GroupOff,
                contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.Gray
            )
            // Puts a 10 dp gap between the 48 dp icon and the message.
            Spacer(modifier = Modifier.height(10.dp))
            // The message is kept as escaped Unicode and is shown gray like the icon, with
            // semibold weight.
            Text(
                text = "\u0995\u09cb\u09a8\u09cb \u09b0\u09c7\u09ab\u09be\u09b0\u09c7\u09b2 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf",
                color = Color.Gray,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /**
     * Uses emptyListContent, which must stay declared above, because object properties
     * initialize in declaration order.
     */
    internal val emptyListCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            content = emptyListContent
        )
    }
}
