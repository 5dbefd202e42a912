/*
 * Maps a list index to the key function's result for the conversation there.
 */
package com.brilevio.simpletext.ui

import com.brilevio.simpletext.domain.Conversation

class ConversationKeyAt(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
