package com.brilevio.simpletext.domain

/**
 * Identifies an open conversation. [threadId] is null for a brand-new (not yet
 * existing) conversation addressed to [address].
 */
data class OpenThread(val threadId: Long?, val address: String, val name: String)
