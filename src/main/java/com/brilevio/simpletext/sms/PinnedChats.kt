/*
 * Keeps the user's pinned thread ids in private shared preferences as a string set. Each change
 * reads the whole set through pinned(), edits a mutable copy and writes the full set back through
 * save().
 */
package com.brilevio.simpletext.sms

import android.content.Context
import android.content.SharedPreferences

/** User-local pinned chats, stored by Telephony thread id. */
class PinnedChats(context: Context) {
    private val prefs = context.getSharedPreferences("pinned_chats", Context.MODE_PRIVATE)

    /**
     * Entries that do not parse as Long are dropped, so a missing key gives an empty set.
     */
    fun pinned(): Set<Long> =
        prefs.getStringSet(KEY, emptySet()).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()

    /** @return the new pinned state. */
    fun toggle(threadId: Long): Boolean {
        val current = pinned().toMutableSet()
        // Example: with {5} stored, toggle(5) saves {} and returns false, while toggle(7) saves
        // {5, 7} and returns true.
        val nowPinned = if (threadId in current) {
            current.remove(threadId); false
        } else {
            current.add(threadId); true
        }
        save(current)
        return nowPinned
    }

    fun set(threadId: Long, pinned: Boolean) {
        val current = pinned().toMutableSet()
        if (pinned) current.add(threadId) else current.remove(threadId)
        save(current)
    }

    /** Unpins all of the given threads. */
    fun remove(threadIds: Collection<Long>) {
        val current = pinned().toMutableSet()
        current.removeAll(threadIds.toSet())
        save(current)
    }

    private fun save(threads: Set<Long>) {
        // Ids are stored as decimal strings because preferences only hold string sets; apply()
        // updates memory at once and writes to disk in the background.
        prefs.edit().putStringSet(KEY, threads.map { it.toString() }.toSet()).apply()
    }

    private companion object {
        const val KEY = "threads"
    }
}
