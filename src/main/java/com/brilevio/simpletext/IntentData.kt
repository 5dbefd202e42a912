package com.brilevio.simpletext

/**
 * Either opens an existing thread directly, or opens a new conversation draft
 * addressed to [address] (used when the app receives a sms:/smsto:/mms:/mmsto:
 * SENDTO intent).
 */
internal data class IntentData(val threadId: Long?, val address: String?, val body: String?)
