/*
 * Holds one notice: an Int id, a title, content and a text date.
 */
package com.example.data

data class NoticeItem(
    val id: Int,
    val title: String,
    val content: String,
    val date: String
)
