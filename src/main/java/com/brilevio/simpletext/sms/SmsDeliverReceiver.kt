/*
 * Handles the SMS_DELIVER broadcast by parsing the PDUs into messages and grouping them by sender.
 * Each sender's segments are joined into one body and stored through SmsRepository.insertIncoming.
 * goAsync keeps the broadcast open while the IO coroutine works.
 */
package com.brilevio.simpletext.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Receives incoming SMS and stores one message per sender. */
class SmsDeliverReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val pending = goAsync()
        // Parsing happens here, before the coroutine starts.
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Multipart messages arrive as several parts from one sender.
                parts.groupBy { it.originatingAddress.orEmpty() }.forEach { (address, segments) ->
                    if (address.isBlank()) return@forEach
                    // Segments are joined in the order getMessagesFromIntent returns them, and the
                    // display body is preferred over the raw body.
                    val body = segments.joinToString(separator = "") { segment: SmsMessage ->
                        segment.displayMessageBody ?: segment.messageBody.orEmpty()
                    }
                    // The first segment's timestamp is used for the joined message.
                    val timestamp = segments.firstOrNull()?.timestampMillis ?: System.currentTimeMillis()
                    SmsRepository(context).insertIncoming(address, body, timestamp)
                }
            } finally {
                // This runs in finally, so the broadcast is released even if an insert throws.
                pending.finish()
            }
        }
    }
}
