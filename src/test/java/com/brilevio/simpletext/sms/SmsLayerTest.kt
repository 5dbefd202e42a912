package com.brilevio.simpletext.sms

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.Telephony.Sms
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilevio.simpletext.eventually
import com.brilevio.simpletext.grantAll
import com.brilevio.simpletext.stubs.PhoneStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SmsLayerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository by lazy { SmsRepository(app) }

    @Suppress("DEPRECATION")
    private val sent get() = shadowOf(SmsManager.getDefault())

    @Before
    fun setUp() {
        grantAll(app)
        PhoneStoreProvider.register()
    }

    @Test
    fun deliveredSmsIsStoredOncePerSenderWithItsPartsJoined() {
        app.sendBroadcast(
            Intent(Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", arrayOf(pdu("+15550100", "See you "), pdu("+15550100", "at six"), pdu("+15550199", "Hi")))
                .putExtra("format", "3gpp")
        )
        shadowOf(app.mainLooper).idle()
        val conversations = eventually { runBlocking { repository.loadConversations() }.takeIf { it.size == 2 } }
        assertEquals(setOf("+15550100" to "See you at six", "+15550199" to "Hi"), conversations.map { it.address to it.snippet }.toSet())
        assertEquals(listOf(1, 1), conversations.map { it.unreadCount })
    }

    @Test
    fun quickReplySendsToTheUriNumberAndNothingForABlankText() {
        sent.clearLastSentTextMessageParams()
        reply("smsto:+15550123", " ")
        assertNull(sent.lastSentTextMessageParams)
        reply("smsto:+15550123?body=x", "On my way")
        val params = eventually { sent.lastSentTextMessageParams }
        assertEquals("+15550123" to "On my way", params.destinationAddress to params.text)
    }

    @Test
    fun unreadCountsIgnoreSentMessagesAndPinnedThreadsComeFirst() = runBlocking {
        val ada = seed("+15550100", "one", 1, Sms.MESSAGE_TYPE_INBOX)
        seed("+15550100", "two", 2, Sms.MESSAGE_TYPE_INBOX)
        seed("+15550100", "mine", 3, Sms.MESSAGE_TYPE_SENT)
        val bob = seed("+15550101", "newest", 4, Sms.MESSAGE_TYPE_INBOX, read = true)
        assertEquals(listOf(bob to 0, ada to 2), repository.loadConversations().map { it.threadId to it.unreadCount })
        repository.setPinned(listOf(ada), true)
        repository.markThreadsRead(listOf(ada), true)
        repository.markThreadsRead(listOf(bob), false)
        assertEquals(listOf(ada to 0, bob to 1), repository.loadConversations().map { it.threadId to it.unreadCount })
    }

    @Test
    fun deleteCountsTheMessagesAndUnpinsTheThreads() = runBlocking {
        val ada = seed("+15550100", "one", 1, Sms.MESSAGE_TYPE_INBOX)
        seed("+15550100", "two", 2, Sms.MESSAGE_TYPE_SENT)
        val bob = seed("+15550101", "three", 3, Sms.MESSAGE_TYPE_INBOX)
        repository.setPinned(listOf(ada, bob), true)
        assertEquals(2, repository.deleteThreads(listOf(ada)))
        assertEquals(setOf(bob), PinnedChats(app).pinned())
        assertEquals(listOf(bob), repository.loadConversations().map { it.threadId })
    }

    @Test
    fun sendingToANewNumberGivesItsNewThreadAndFilesTheMessageAsSent() = runBlocking {
        val old = seed("+15550100", "one", 1, Sms.MESSAGE_TYPE_INBOX)
        val threadId = repository.send("+15550142", "First").getOrThrow()
        assert(threadId != old)
        assertEquals("+15550142", sent.lastSentTextMessageParams.destinationAddress)
        val message = repository.loadMessages(threadId).single()
        assertEquals("First" to true, message.body to message.isSent)
        assertEquals("+15550142", repository.addressForThread(threadId))
    }

    private fun reply(uri: String, text: String) {
        val intent = Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse(uri)).putExtra(Intent.EXTRA_TEXT, text)
        Robolectric.buildService(RespondViaMessageService::class.java, intent).create().startCommand(0, 1)
    }

    private fun seed(address: String, body: String, date: Long, type: Int, read: Boolean = false): Long {
        val values = ContentValues().apply {
            put(Sms.ADDRESS, address); put(Sms.BODY, body); put(Sms.DATE, date); put(Sms.TYPE, type); put(Sms.READ, read)
        }
        val id = app.contentResolver.insert(Sms.CONTENT_URI, values)!!.lastPathSegment
        return app.contentResolver.query(Sms.CONTENT_URI, arrayOf(Sms.THREAD_ID), "_id = ?", arrayOf(id), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
    }

    companion object {
        /** A 3GPP SMS-DELIVER PDU from [from] with a UCS-2 [text]. */
        fun pdu(from: String, text: String): ByteArray {
            val digits = from.removePrefix("+")
            val address = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2)
                .map { (it[1].digitToInt(16) shl 4 or it[0].digitToInt(16)).toByte() }
            val body = text.toByteArray(Charsets.UTF_16BE)
            val timestamp = byteArrayOf(0x62, 0x21, 0x61, 0x21, 0, 0, 0)
            return byteArrayOf(0, 4, digits.length.toByte(), 0x91.toByte()) + address + byteArrayOf(0, 8) + timestamp +
                byteArrayOf(body.size.toByte()) + body
        }
    }
}
