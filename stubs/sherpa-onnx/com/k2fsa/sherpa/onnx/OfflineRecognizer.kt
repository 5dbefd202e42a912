// STAND-IN for the sherpa-onnx offline speech recognizer (package com.k2fsa.sherpa.onnx), which no
// package registry here serves. It holds only the members and parameter names that LocalAsr uses.
// Like the real recognizer it refuses a configuration whose model files are missing; it runs no
// model: it returns an empty text for silence and otherwise says how many seconds of sound it heard.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.util.Locale
import kotlin.math.abs

data class OfflineWhisperModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val language: String = "",
    val task: String = "transcribe",
)

data class OfflineMoonshineModelConfig(
    val encoder: String = "",
    val mergedDecoder: String = "",
)

data class OfflineModelConfig(
    val whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    val moonshine: OfflineMoonshineModelConfig = OfflineMoonshineModelConfig(),
    val tokens: String = "",
    val modelType: String = "",
    val numThreads: Int = 1,
)

data class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig = OfflineModelConfig())

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16_000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    init {
        val model = config.modelConfig
        listOf(model.tokens, model.whisper.encoder, model.whisper.decoder, model.moonshine.encoder, model.moonshine.mergedDecoder)
            .filter { it.isNotEmpty() }
            .forEach { require(File(it).isFile) { "Model file $it does not exist" } }
    }

    fun createStream() = OfflineStream()

    /** Counts the samples louder than about -40 dBFS; none of them is silence. */
    fun decode(stream: OfflineStream) {
        val loud = stream.samples.count { abs(it) >= 0.01f }
        stream.text = if (loud == 0) "" else String.format(Locale.US, "%.1f seconds of sound", loud.toFloat() / stream.sampleRate)
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() = Unit
}
