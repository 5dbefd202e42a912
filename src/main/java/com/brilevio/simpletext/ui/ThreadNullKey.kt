package com.brilevio.simpletext.ui

/**
 * Always returns null, so list items fall back to position-based keys.
 */
object ThreadNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
