/*
 * Maps a list index to the content type function's result for the conversation at that index, and
 * throws if the index is outside the list.
 */
package com.brilevio.simpletext.ui

import com.brilevio.simpletext.domain.Conversation

class ConversationContentTypeAt(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
