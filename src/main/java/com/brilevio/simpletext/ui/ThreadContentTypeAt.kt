/*
 * Maps a list index to the content type function's result for that message.
 */
package com.brilevio.simpletext.ui

import com.brilevio.simpletext.domain.Message

class ThreadContentTypeAt(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
