/*
 * Draws the message at the given lazy-list index as a message bubble, and throws if the index is
 * out of range.
 */
package com.brilevio.simpletext.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brilevio.simpletext.domain.Message

class ThreadItemContent(
    private val items: List<Message>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        MessageBubble(message)
    }
}
