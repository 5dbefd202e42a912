package com.brilevio.simpletext.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Humanised time for a conversation row: HH:mm today, "d MMM" this year, else with year. */
fun conversationTime(millis: Long): String {
    // Both times use the device zone, so "today" means the same calendar date there, not within
    // the last 24 hours.
    val then = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val now = Instant.now().atZone(ZoneId.systemDefault())
    val pattern = when {
        // A message from 23:50 yesterday shows as "d MMM" at 00:10 today, not as HH:mm.
        then.toLocalDate() == now.toLocalDate() -> "HH:mm"
        then.year == now.year -> "d MMM"
        else -> "d MMM yyyy"
    }
    // Month names follow the device's default locale.
    return DateTimeFormatter.ofPattern(pattern).format(then)
}

/** Compact per-bubble timestamp. */
fun messageTime(millis: Long): String =
    DateTimeFormatter.ofPattern("d MMM, HH:mm")
        .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

/** A plain-text transcript of a chat. */
fun formatChatExport(
    title: String,
    messages: List<Message>,
    exportedAt: String = LocalDate.now().toString()
): String = buildString {
    appendLine("Chat with $title")
    appendLine("Exported $exportedAt")
    appendLine()
    messages.forEach { msg ->
        val who = if (msg.isSent) "Me" else msg.address
        // Messages are written in the order given; nothing here sorts them.
        appendLine("${messageTime(msg.date)} — $who")
        appendLine(msg.body)
        appendLine()
    }
}

/** Up-to-two-letter avatar initials from a contact name or phone number. */
fun initialsOf(label: String): String {
    val words = label.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Takes the first letter of each word and skips words with none, so "+1 John Smith" gives 'J'
    // and 'S'.
    val names = words.mapNotNull { word -> word.firstOrNull { it.isLetter() } }
    return when {
        names.size >= 2 -> "${names[0].uppercaseChar()}${names[1].uppercaseChar()}"
        names.size == 1 -> names[0].uppercaseChar().toString()
        else -> {
            // No letters (typically a phone number) — fall back to digits.
            val digits = label.filter { it.isLetterOrDigit() }
            // For example, "+1 555-0123" gives "23", and a label of only symbols or spaces gives
            // "?".
            if (digits.isEmpty()) "?" else digits.takeLast(2).uppercase(Locale.US)
        }
    }
}

/** Pinned conversations first, then newest first. */
fun sortConversations(conversations: List<Conversation>): List<Conversation> =
    conversations.sortedWith(
        compareByDescending<Conversation> { it.pinned }.thenByDescending { it.date }
    )

/** Groups a flat, unordered message list into one [Conversation] per thread. */
fun groupConversations(
    messages: List<Message>,
    names: Map<String, String>,
    pinned: Set<Long>
): List<Conversation> {
    val byThread = linkedMapOf<Long, MutableList<Message>>()
    messages.forEach { byThread.getOrPut(it.threadId) { mutableListOf() }.add(it) }

    return byThread.mapNotNull { (threadId, msgs) ->
        val latest = msgs.maxByOrNull { it.date } ?: return@mapNotNull null
        // A thread is dropped whenever its newest message has no address, even if older messages
        // have one.
        if (latest.address.isBlank()) return@mapNotNull null
        Conversation(
            threadId = threadId,
            address = latest.address,
            name = names[latest.address] ?: latest.address,
            snippet = latest.body.replace('\n', ' '),
            date = latest.date,
            unreadCount = msgs.count { !it.read && !it.isSent },
            pinned = threadId in pinned
        )
    }.sortedWith(
        compareByDescending<Conversation> { it.pinned }.thenByDescending { it.date }
    )
}
