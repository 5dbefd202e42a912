package com.brilevio.simpletext.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records microphone audio for dictation, for at most 30 seconds. On stop the
 * buffered PCM is wrapped in a RIFF/WAVE header as a 16kHz mono 16-bit WAV.
 */
class AudioDictation {

    private var recorder: AudioRecord? = null
    private var worker: Thread? = null
    private val pcm = ByteArrayOutputStream()
    @Volatile private var recording = false

    /** Starts capture. Returns `false` if the mic could not be opened. */
    @Suppress("MissingPermission")
    fun start(): Boolean {
        // A take that is running, or that ended at the time limit, is kept until stop().
        if (recording || recorder != null) return true
        // Returns a negative error code when the format is unsupported. maxOf with 4096 keeps the
        // buffer positive and at least one 4096-byte chunk.
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val bufferSize = maxOf(min, 4096)
        // The internal buffer is twice the read chunk, so one chunk can fill while the worker
        // copies the previous one.
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize * 2,
        )
        // A mic that cannot be opened does not throw here. It shows up as an uninitialized state,
        // and the native side must still be released.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return false
        }
        // Cleared before the flag goes up so bytes from an earlier take never mix in.
        pcm.reset()
        recorder = rec
        recording = true
        rec.startRecording()
        worker = Thread {
            val chunk = ByteArray(bufferSize)
            val startedAt = System.currentTimeMillis()
            // Ends on stop/cancel or after MAX_MILLIS. At 16,000 samples/s × 2 bytes = 32,000
            // bytes/s, 30 s buffers about 960,000 bytes.
            while (recording && System.currentTimeMillis() - startedAt < MAX_MILLIS) {
                val read = rec.read(chunk, 0, chunk.size)
                if (read > 0) pcm.write(chunk, 0, read)
            }
            // After a timeout this clears isRecording, but recorder stays set, so stop() still
            // returns the audio.
            recording = false
        }.apply { start() }
        return true
    }

    /** Stops capture and returns the recording as a WAV byte-array (or null if nothing usable was captured). */
    suspend fun stop(): ByteArray? = withContext(Dispatchers.Default) {
        // Null only when never started or already stopped or cancelled.
        if (!recording && recorder == null) return@withContext null
        recording = false
        // read() blocks until a chunk is ready, so the wait is bounded rather than open-ended.
        worker?.join(1_000)
        worker = null
        val rec = recorder
        recorder = null
        runCatching { rec?.stop() }
        runCatching { rec?.release() }
        val data = pcm.toByteArray()
        pcm.reset()
        if (data.size < 8_000) null else toWav(data) // under a quarter second of audio
    }

    fun cancel() {
        recording = false
        worker?.join(500)
        worker = null
        val rec = recorder
        recorder = null
        runCatching { rec?.stop() }
        runCatching { rec?.release() }
        pcm.reset()
    }

    val isRecording: Boolean get() = recording

    private fun toWav(pcmBytes: ByteArray): ByteArray {
        val total = pcmBytes.size
        val out = ByteArrayOutputStream(44 + total)
        fun u32(value: Int) {
            out.write(value and 0xFF); out.write((value shr 8) and 0xFF)
            out.write((value shr 16) and 0xFF); out.write((value shr 24) and 0xFF)
        }
        fun u16(value: Int) {
            out.write(value and 0xFF); out.write((value shr 8) and 0xFF)
        }
        // RIFF size counts everything after these 8 bytes: 4 ("WAVE") + 24 (fmt chunk) + 8 (data
        // header) + total = 36 + total.
        out.write("RIFF".toByteArray()); u32(36 + total)
        out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); u32(16); u16(1); u16(1) // PCM, mono
        // Byte rate 16,000 × 2 = 32,000. Block align is 2 bytes per mono frame, at 16 bits per
        // sample.
        u32(SAMPLE_RATE); u32(SAMPLE_RATE * 2); u16(2); u16(16)
        out.write("data".toByteArray()); u32(total)
        out.write(pcmBytes)
        return out.toByteArray()
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val MAX_MILLIS = 30_000L
    }
}
