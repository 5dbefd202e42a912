/*
 * Holds one message and derives from its type whether it is outgoing.
 */
package com.brilevio.simpletext.domain

import android.provider.Telephony

/** A single message. [type] uses the Telephony.Sms message type constants. */
data class Message(
    val id: Long,
    val threadId: Long,
    val address: String,
    val body: String,
    val date: Long,
    val type: Int,
    val read: Boolean,
    val status: Int = 0,
    val delivered: Boolean = false,
) {
    /**
     * Outbox, failed and queued messages count as sent along with sent ones; inbox and draft do
     * not.
     */
    val isSent: Boolean
        get() = type == Telephony.Sms.MESSAGE_TYPE_SENT ||
            type == Telephony.Sms.MESSAGE_TYPE_OUTBOX ||
            type == Telephony.Sms.MESSAGE_TYPE_FAILED ||
            type == Telephony.Sms.MESSAGE_TYPE_QUEUED
}
