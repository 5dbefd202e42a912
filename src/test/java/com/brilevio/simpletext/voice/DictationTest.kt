/*
 * Robolectric tests for the offline voice path: downloading speech models from archives that
 * serveModels serves, the dictation toggle's messages and microphone state, and WAV-to-float
 * conversion. The tests share only the application context. Each test builds its own archives,
 * view model or byte buffer.
 */
package com.brilevio.simpletext.voice

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilevio.simpletext.serveModels
import com.brilevio.simpletext.tarBz2
import java.io.File
import java.io.IOException
import android.Manifest
import androidx.lifecycle.viewModelScope
import com.brilevio.simpletext.AudioFeed
import com.brilevio.simpletext.eventually
import com.brilevio.simpletext.installModel
import com.brilevio.simpletext.ui.MicState
import com.brilevio.simpletext.ui.TextViewModel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class DictationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun downloadKeepsExactlyTheListedFilesAndAnIncompleteArchiveLeavesNone() {
        val moonshine = ModelStore.moonshine
        val whisper = ModelStore.whisper
        // The moonshine archive adds a README.md that must not be kept. The whisper archive leaves
        // out its first listed file, so that download must fail.
        val archives = mapOf(
            moonshine.url.substringAfterLast('/') to tarBz2((moonshine.files + "README.md").associateWith { "weights of $it" }),
            whisper.url.substringAfterLast('/') to tarBz2(whisper.files.drop(1).associateWith { "weights of $it" }),
        )
        serveModels(archives).use {
            ModelStore.download(app, moonshine)
            assertThrows(IOException::class.java) { ModelStore.download(app, whisper) }
        }
        assertEquals(moonshine.files.toSet(), ModelStore.dir(app, moonshine).list()!!.toSet())
        assertTrue(ModelStore.isReady(app, moonshine))
        // The failed whisper download leaves no directory behind under filesDir/models.
        assertEquals(listOf("moonshine"), File(app.filesDir, "models").list()!!.toList())
    }

    @Test
    fun dictationNeedsAModelAndTheMicrophoneAndReportsSilence() {
        val model = TextViewModel(app)
        val said = mutableListOf<String>()
        // Collecting starts before any toggle, so every message is recorded in order.
        model.viewModelScope.launch { model.messagesFlow.collect { said += it } }
        // The first toggle runs with no model installed, and the second runs without RECORD_AUDIO
        // permission. Neither starts recording.
        model.toggleDictation()
        installModel(app, ModelStore.moonshine)
        model.toggleDictation()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val silence = AudioFeed(ShortArray(16_000))
        ShadowAudioRecord.setSource(silence)
        model.toggleDictation()
        assertEquals(MicState.RECORDING, model.micState.value)
        // Waits until the 16,000 zero samples have all been read, before stopping.
        eventually { silence.drained.takeIf { it } }
        model.toggleDictation()
        eventually { model.micState.value.takeIf { it == MicState.IDLE } }
        // All-zero audio ends in "Nothing heard" and leaves the composer empty.
        assertEquals(listOf("Download the offline model in Settings", "Microphone permission is needed", "Nothing heard"), said)
        assertEquals("", model.composer.value)
    }

    @Test
    fun pcm16ToFloatsReadsTheDataChunkAfterAnOddSizedChunk() {
        // The buffer is 60 bytes: a 12-byte RIFF header, a 24-byte fmt chunk, a LIST chunk of 8 +
        // 3 bytes plus one pad byte, and 12 bytes of data chunk. The RIFF size is 52, which is 60
        // − 8.
        val wav = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(52).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).put(ByteArray(16))
            .put("LIST".toByteArray()).putInt(3).put(ByteArray(4))
            .put("data".toByteArray()).putInt(4).putShort(16_384).putShort(Short.MIN_VALUE)
            .array()
        // 16384 / 32768 = 0.5 and −32768 / 32768 = −1.
        assertArrayEquals(floatArrayOf(0.5f, -1f), LocalAsr.pcm16ToFloats(wav), 0f)
    }
}
