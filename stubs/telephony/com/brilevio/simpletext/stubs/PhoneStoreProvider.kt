// STAND-IN for the phone's SMS store and contacts, which Robolectric lacks: Android's Telephony
// provider (authority "sms", and the "mms-sms" thread-id look-up that Telephony.Threads uses) and
// ContactsContract's PhoneLookup. A small working ContentProvider over an in-memory SQLite
// database, with change notifications. Only the start and the tests register it; the app does not.
package com.brilevio.simpletext.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony.Sms
import org.robolectric.Robolectric

class PhoneStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, " +
                "body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1)"
        )
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)")
        db.execSQL("CREATE TABLE contacts (number TEXT PRIMARY KEY, display_name TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        when (uri.authority) {
            THREAD_IDS -> MatrixCursor(arrayOf("_id")).apply {
                addRow(arrayOf(threadId(uri.getQueryParameters("recipient").joinToString(" "))))
            }
            ContactsContract.AUTHORITY ->
                db.query("contacts", projection, "number = ?", arrayOf(uri.lastPathSegment), null, null, null)
            else -> db.query("sms", projection, selection, args, null, null, sortOrder).apply {
                setNotificationUri(context!!.contentResolver, uri)
            }
        }

    /** content://sms/inbox and /sent set the type; the thread follows the address. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        BOXES[uri.lastPathSegment]?.let { row.put(Sms.TYPE, it) }
        if (!row.containsKey(Sms.THREAD_ID)) row.put(Sms.THREAD_ID, threadId(row.getAsString(Sms.ADDRESS).orEmpty()))
        if (!row.containsKey(Sms.DATE)) row.put(Sms.DATE, System.currentTimeMillis())
        return changed(ContentUris.withAppendedId(Sms.CONTENT_URI, db.insert("sms", null, row)))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update("sms", values, selection, args).also { if (it > 0) changed(uri) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        db.delete("sms", selection, args).also { if (it > 0) changed(uri) }

    override fun getType(uri: Uri): String? = null

    /** A contact that PhoneLookup finds by this exact number. */
    fun addContact(number: String, name: String) {
        db.insertWithOnConflict("contacts", null, ContentValues().apply {
            put("number", number)
            put(ContactsContract.PhoneLookup.DISPLAY_NAME, name)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun threadId(address: String): Long {
        db.insertWithOnConflict("threads", null, ContentValues().apply { put("address", address) }, SQLiteDatabase.CONFLICT_IGNORE)
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM threads WHERE address = ?", arrayOf(address))
    }

    private fun changed(uri: Uri): Uri = uri.also { context!!.contentResolver.notifyChange(it, null) }

    companion object {
        private const val THREAD_IDS = "mms-sms"
        private val BOXES = mapOf("inbox" to Sms.MESSAGE_TYPE_INBOX, "sent" to Sms.MESSAGE_TYPE_SENT)

        /** Registers one store under the SMS, thread-id and contacts authorities of Robolectric's resolver. */
        fun register(): PhoneStoreProvider =
            Robolectric.buildContentProvider(PhoneStoreProvider::class.java)
                .create(ProviderInfo().apply { authority = "sms;$THREAD_IDS;${ContactsContract.AUTHORITY}" })
                .get()
    }
}
