/*
 * Turns the launching intent into an IntentData and passes its fields to the Compose app as
 * initial values. onCreate parses the intent before setContent, and onNewIntent later re-parses
 * into the same state field, so the UI gets the newest request without recreating the activity.
 */
package com.brilevio.simpletext

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brilevio.simpletext.ui.SimpleTextApp
import com.brilevio.simpletext.ui.theme.SimpleTextTheme

class MainActivity : ComponentActivity() {

    /**
     * Compose state: reassigning it in onNewIntent recomposes SimpleTextApp with the new values.
     */
    private var initial: IntentData? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        initial = parseIntent(intent)
        setContent {
            SimpleTextTheme {
                SimpleTextApp(
                    initialThreadId = initial?.threadId,
                    initialAddress = initial?.address,
                    initialBody = initial?.body,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls return this one.
        setIntent(intent)
        initial = parseIntent(intent)
    }

    private fun parseIntent(intent: Intent?): IntentData? {
        if (intent == null) return null
        val threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1L)
        // A thread-id extra wins over any SENDTO data; -1 means the extra is absent, so 0 still
        // counts as a thread.
        if (threadId >= 0) return IntentData(threadId, null, null)
        if (intent.action == Intent.ACTION_SENDTO) {
            val scheme = intent.data?.scheme?.lowercase()
            if (scheme in setOf("sms", "smsto", "mms", "mmsto")) {
                // For "smsto:5551234?body=Hi", raw is "5551234?body=Hi", address becomes "5551234"
                // and body becomes "Hi".
                val raw = intent.data?.schemeSpecificPart?.removePrefix("//") ?: ""
                val address = raw.substringBefore('?').trim()
                // With no '?' the query part is empty, so no body= entry matches and the
                // EXTRA_TEXT extra is used instead.
                val body = raw.substringAfter('?', "")
                    .split('&')
                    .firstOrNull { it.startsWith("body=") }
                    ?.substringAfter('=')
                    ?: intent.getStringExtra(Intent.EXTRA_TEXT)
                return IntentData(threadId = null, address = address.ifBlank { null }, body = body)
            }
        }
        return null
    }

    companion object {
        const val EXTRA_THREAD_ID = "thread_id"
    }
}
