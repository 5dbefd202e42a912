package com.brilevio.simpletext.domain

/** A conversation preview row (one per thread). */
data class Conversation(
    val threadId: Long,
    val address: String,
    val name: String,
    val snippet: String,
    val date: Long,
    val unreadCount: Int,
    val pinned: Boolean,
)
