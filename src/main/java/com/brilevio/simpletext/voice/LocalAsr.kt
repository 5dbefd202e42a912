package com.brilevio.simpletext.voice

import android.content.Context
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * On-device speech recognition over the recorded WAV. The WAV is 16-bit PCM
 * mono at 16kHz, so turning it into floats is sample bytes over 32768.
 *
 * The recognizer is created lazily and kept between calls. Switching model
 * releases the old one first.
 */
class LocalAsr(private val context: Context) {

    /**
     * Serializes transcribe and release, so the recognizer is never freed while a stream is
     * decoding.
     */
    private val gate = Any()
    private var recognizer: OfflineRecognizer? = null
    private var loadedId: String? = null

    /** Blocking. Call it from a thread that can afford to wait. */
    fun transcribe(wav: ByteArray, model: LocalModel): String = synchronized(gate) {
        val samples = pcm16ToFloats(wav)
        if (samples.isEmpty()) throw IOException("Nothing heard")
        val recognizer = recognizer(model)
        val stream = recognizer.createStream()
        try {
            // The rate must match the recording. Samples are handed over as-is, not resampled.
            stream.acceptWaveform(samples, AudioDictation.SAMPLE_RATE)
            recognizer.decode(stream)
            recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    /** Frees the loaded recognizer. */
    fun release() = synchronized(gate) {
        recognizer?.release()
        recognizer = null
        loadedId = null
    }

    /**
     * Runs with gate held. The release() call takes the same monitor again, which JVM monitors
     * allow.
     */
    private fun recognizer(model: LocalModel): OfflineRecognizer {
        val current = recognizer
        if (current != null && loadedId == model.id) return current

        // One recognizer at a time.
        release()

        val dir = ModelStore.dir(context, model)
        // Whisper only on an exact id match. Every other model is loaded with the Moonshine file
        // names.
        val modelConfig = if (model.id == ModelStore.whisper.id) {
            OfflineModelConfig(
                whisper = OfflineWhisperModelConfig(
                    encoder = dir.resolve("tiny.en-encoder.int8.onnx").path,
                    decoder = dir.resolve("tiny.en-decoder.int8.onnx").path,
                    language = "en",
                    task = "transcribe",
                ),
                tokens = dir.resolve("tiny.en-tokens.txt").path,
                modelType = "whisper",
                numThreads = 2,
            )
        } else {
            OfflineModelConfig(
                moonshine = OfflineMoonshineModelConfig(
                    encoder = dir.resolve("encoder_model.ort").path,
                    mergedDecoder = dir.resolve("decoder_model_merged.ort").path,
                ),
                tokens = dir.resolve("tokens.txt").path,
                numThreads = 2,
            )
        }
        val config = OfflineRecognizerConfig(modelConfig = modelConfig)

        // State is set only after construction succeeds. If it throws, both fields stay null and
        // the next call tries again.
        return OfflineRecognizer(config = config).also {
            recognizer = it
            loadedId = model.id
        }
    }

    companion object {
        /**
         * 16-bit little-endian PCM inside a RIFF/WAVE container to float samples in
         * [-1, 1]. Walks the chunks for `data` rather than assuming a 44-byte header.
         */
        fun pcm16ToFloats(wav: ByteArray): FloatArray {
            val pcm = dataChunk(wav) ?: return FloatArray(0)
            // An odd trailing byte is dropped, e.g. 8,001 bytes give 4,000 samples.
            val samples = FloatArray(pcm.size / 2)
            val buffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
            for (index in samples.indices) {
                // −32768 maps to −1.0 and 32767 to about 0.99997.
                samples[index] = buffer.short / 32768f
            }
            return samples
        }

        private fun dataChunk(wav: ByteArray): ByteArray? {
            // Too short for a header. This gives an empty array, which transcribe reports as
            // "Nothing heard".
            if (wav.size < 44) return null
            // Not RIFF: skip a 44-byte header and decode the rest.
            if (wav.decodeToString(0, 4) != "RIFF") return wav.copyOfRange(44, wav.size)
            // 12 skips "RIFF", the 4-byte size and "WAVE".
            var offset = 12
            while (offset + 8 <= wav.size) {
                val id = wav.decodeToString(offset, offset + 4)
                val size = ByteBuffer.wrap(wav, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                // The size is read signed, so values of 2^31 or more come out negative and stop
                // the walk.
                if (size < 0 || offset + 8 > wav.size) return null
                val start = offset + 8
                // A chunk that claims more bytes than exist is cut at the end of the array.
                val end = (start + size).coerceAtMost(wav.size)
                if (id == "data") return wav.copyOfRange(start, end)
                // Chunks are padded to an even boundary.
                offset = start + size + (size and 1)
            }
            // No data chunk found, so the caller gets no samples.
            return null
        }
    }
}
