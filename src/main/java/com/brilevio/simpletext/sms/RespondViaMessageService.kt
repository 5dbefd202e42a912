/*
 * Handles a reply-by-message request by reading the text from EXTRA_TEXT and the recipient from
 * the data URI, then sending on an IO coroutine. It stops itself after sending, or at once when
 * either value is blank.
 */
package com.brilevio.simpletext.sms

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Sends the reply text from the intent to the address in its data URI, then stops. */
class RespondViaMessageService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val body = intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        // Example: "smsto:+15550100?body=x" has the scheme-specific part "+15550100?body=x", which
        // is trimmed to "+15550100".
        val address = intent?.data?.schemeSpecificPart.orEmpty().removePrefix("//").substringBefore('?')

        if (body.isNotBlank() && address.isNotBlank()) {
            CoroutineScope(Dispatchers.IO).launch {
                SmsRepository(applicationContext).send(address, body)
                stopSelf()
            }
        } else {
            stopSelf()
        }
        // The service is not restarted after its process is killed unless a new intent arrives.
        return START_NOT_STICKY
    }
}
