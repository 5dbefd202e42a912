/*
 * Maps a list index to the key function's result for that message.
 */
package com.brilevio.simpletext.ui

import com.brilevio.simpletext.domain.Message

class ThreadKeyAt(
    private val key: (Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
