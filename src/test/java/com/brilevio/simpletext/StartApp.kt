package com.brilevio.simpletext

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilevio.simpletext.sms.SmsRepository
import com.brilevio.simpletext.stubs.PhoneStoreProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity as Android does, with Robolectric as the host, the permissions
 * granted and the phone's SMS store (stubs/) registered; prints the text on the screen and writes a
 * PNG of it. Options (README): start.sms, start.thread, start.uri, start.tap, start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        grantAll(app)
        PhoneStoreProvider.register()
        for (sms in System.getProperty("start.sms").orEmpty().split(';').filter { ':' in it }) {
            runBlocking { SmsRepository(app).insertIncoming(sms.substringBefore(':'), sms.substringAfter(':'), System.currentTimeMillis()) }
        }
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("start.thread")?.let { intent.putExtra(MainActivity.EXTRA_THREAD_ID, it.toLong()) }
        System.getProperty("start.uri")?.let { intent.setAction(Intent.ACTION_SENDTO).setData(Uri.parse(it)) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.settle()
            System.getProperty("start.tap")?.let { label ->
                compose.onNode(hasText(label) or hasContentDescription(label)).performClick()
                compose.settle()
            }
            println("---- screen ----")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
            val png = File(System.getProperty("start.png") ?: "target/screen.png").absoluteFile
            scenario.onActivity { activity ->
                png.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- PNG: $png ----")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("<$it>") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
        node.children.forEach { printTexts(it) }
    }
}
