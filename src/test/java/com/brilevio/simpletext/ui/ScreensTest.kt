package com.brilevio.simpletext.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.brilevio.simpletext.AudioFeed
import com.brilevio.simpletext.MainActivity
import com.brilevio.simpletext.eventually
import com.brilevio.simpletext.grantAll
import com.brilevio.simpletext.installModel
import com.brilevio.simpletext.serveModels
import com.brilevio.simpletext.settle
import com.brilevio.simpletext.sms.PinnedChats
import com.brilevio.simpletext.sms.SmsRepository
import com.brilevio.simpletext.stubs.PhoneStoreProvider
import com.brilevio.simpletext.tarBz2
import com.brilevio.simpletext.voice.ModelStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowContentResolver

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var ada = 0L
    private var bob = 0L

    @Before
    fun seed() {
        // Lifecycle keeps the first Application in a static; Robolectric makes a new one per test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        grantAll(app)
        PhoneStoreProvider.register().addContact("+15550100", "Ada Lovelace")
        runBlocking {
            val repository = SmsRepository(app)
            repository.insertIncoming("+15550100", "Are we still on?", 1_000)
            repository.insertIncoming("+15550100", "Call me", 2_000)
            repository.insertIncoming("+15550101", "Lunch tomorrow", 3_000)
            val threads = repository.loadConversations().associate { it.address to it.threadId }
            ada = threads.getValue("+15550100")
            bob = threads.getValue("+15550101")
        }
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it; compose.settle() }

    @After
    fun close() {
        scenario?.close()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A message shown as text, not the composer's editable copy of it. */
    private fun waitForBubble(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().size == 1 }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun tap(label: String) {
        compose.onNodeWithText(label).performClick()
        compose.settle()
    }

    private fun tapIcon(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.settle()
    }

    private fun longPress(text: String) {
        compose.onNodeWithText(text).performTouchInput { longClick() }
        compose.settle()
    }

    @Test
    fun launchAsksForThePermissionsAndLoadsOnceReadingIsGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS)
        val scenario = launch()
        compose.onNodeWithText("No conversations").assertExists()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
            grantAll(app)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        compose.settle()
        compose.onNodeWithText("Ada Lovelace").assertExists()
    }

    @Test
    fun listShowsNamesAndUnreadCountsWithPinnedFirst() {
        PinnedChats(app).set(ada, true)
        launch()
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithContentDescription("Pinned").assertExists()
        assertTrue(top("Ada Lovelace") < top("+15550101"))
        runBlocking { SmsRepository(app).insertIncoming("+15550199", "New here", 4_000) }
        waitForText("+15550199")
    }

    @Test
    fun searchNarrowsTheListBySnippet() {
        launch()
        tapIcon("Search")
        compose.onNode(hasSetTextAction()).performTextInput("lunch")
        compose.settle()
        compose.onNodeWithText("+15550101").assertExists()
        compose.onNodeWithText("Ada Lovelace").assertDoesNotExist()
    }

    @Test
    fun tappingARowShowsItsBubblesAndMarksItRead() {
        launch()
        tap("Ada Lovelace")
        compose.onNodeWithText("Are we still on?").assertExists()
        compose.onNodeWithText("Call me").assertExists()
        tapIcon("Back")
        compose.onNodeWithText("Ada Lovelace").assertExists()
        compose.onNodeWithText("2").assertDoesNotExist()
    }

    @Test
    fun sendAsksForATextThenShowsTheSentMessage() {
        launch()
        tap("+15550101")
        tapIcon("Send")
        compose.onNodeWithText("Enter a message").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("On my way")
        tapIcon("Send")
        waitForBubble("On my way")
        tapIcon("Back")
        compose.onNodeWithText("On my way").assertExists()
    }

    @Test
    fun sendToIntentOpensADraftWithTheBody() {
        launch(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550177?body=Hi%20there")).setClass(app, MainActivity::class.java))
        compose.onNodeWithText("+15550177").assertExists()
        compose.onNodeWithText("Hi there").assertExists()
        tapIcon("Send")
        waitForBubble("Hi there")
    }

    @Test
    fun aSendThatEndsAfterLeavingTheThreadOrWhoseReloadFailsLeavesTheScreenUsable() {
        val model = TextViewModel(app)
        model.openAddress("+15550101", "On my way")
        model.send()
        model.closeThread()
        eventually { model.sending.value.takeIf { !it } }
        assertNull(model.openThread.value)
        val store = PhoneStoreProvider.register()
        ShadowContentResolver.registerProviderInternal("sms", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
                throw SQLiteException("disk I/O error")
            override fun insert(uri: Uri, values: ContentValues?) = store.insert(uri, values)
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun getType(uri: Uri): String? = null
        })
        model.openAddress("+15550102", "See you")
        model.send()
        eventually { model.sending.value.takeIf { !it } }
        assertEquals("", model.composer.value)
    }

    @Test
    fun threadIdIntentOpensThatThreadInTheRunningActivity() {
        launch().onActivity { activity ->
            val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_THREAD_ID, bob)
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
        }
        compose.settle()
        compose.onNodeWithText("Lunch tomorrow").assertExists()
        compose.onNodeWithContentDescription("Dictate").assertExists()
    }

    @Test
    fun longPressPinsAThread() {
        launch()
        longPress("+15550101")
        tap("Pin")
        compose.onNodeWithText("Pinned").assertExists()
        assertTrue(top("+15550101") < top("Ada Lovelace"))
    }

    @Test
    fun selectAllThenDeleteEmptiesTheList() {
        launch()
        longPress("Ada Lovelace")
        tap("Select")
        tapIcon("Select all")
        tapIcon("Delete")
        compose.onNodeWithText("No conversations").assertExists()
    }

    @Test
    fun exportWritesTheThreadToTheChosenDocument() {
        val scenario = launch()
        longPress("Ada Lovelace")
        tap("Export")
        val file = File(app.cacheDir, "chats.txt")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitForText("Chat exported")
        val text = file.readText()
        assertTrue(text.startsWith("Chat with Ada Lovelace"))
        assertTrue(text.indexOf("Are we still on?") < text.indexOf("Call me"))
    }

    @Test
    fun settingsDownloadsAndDeletesAModel() {
        val moonshine = ModelStore.moonshine
        val archive = tarBz2(moonshine.files.associateWith { "weights of $it" })
        launch()
        tapIcon("Settings")
        compose.onNodeWithText("Whisper tiny.en").assertExists()
        serveModels(mapOf(moonshine.url.substringAfterLast('/') to archive)).use {
            compose.onAllNodesWithText("Download")[0].performClick()
            compose.waitUntil(10_000) { ModelStore.isReady(app, moonshine) }
        }
        compose.onNodeWithText("Moonshine tiny is ready").assertExists()
        tap("Delete")
        compose.onAllNodesWithText("Download").assertCountEquals(2)
    }

    @Test
    fun micButtonRecordsThenAppendsTheTranscript() {
        installModel(app, ModelStore.moonshine)
        val speech = AudioFeed(ShortArray(16_000) { 8_000 })
        ShadowAudioRecord.setSource(speech)
        launch()
        tap("+15550101")
        tapIcon("Dictate")
        compose.waitUntil(10_000) { speech.drained }
        tapIcon("Stop dictation")
        waitForText("1.0 seconds of sound")
    }

    @Test
    fun setDefaultRequestsTheSmsRoleAndRereadsItOnReturn() {
        val scenario = launch()
        tap("Set default")
        tap("Make default")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
            shadowOf(activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        tap("Set default")
        compose.onNodeWithText("Simple Text is your default SMS app.").assertExists()
    }
}
