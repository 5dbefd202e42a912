package com.brilevio.simpletext.ui

/**
 * Always returns null, so every item shares one content type.
 */
object ThreadNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
