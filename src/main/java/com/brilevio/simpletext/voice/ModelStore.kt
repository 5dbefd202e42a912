/*
 * Manages two downloadable speech-recognition models, keeping their files under the app's private
 * files directory. A download fetches a bzip2-compressed tar archive and extracts only the listed
 * file names into a ".part" staging folder. It checks that each file is present and non-empty,
 * then moves the staging folder into the model's own folder. isReady uses the same non-empty
 * check, so callers can tell whether a download finished. byId returns moonshine for any unknown
 * id.
 */
package com.brilevio.simpletext.voice

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

object ModelStore {
    val moonshine = LocalModel(
        id    = "moonshine",
        label = "Moonshine tiny",
        detail = "English. Smaller and faster.",
        url   = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-moonshine-tiny-en-quantized-2026-02-27.tar.bz2",
        files = listOf("encoder_model.ort", "decoder_model_merged.ort", "tokens.txt"),
    )

    val whisper = LocalModel(
        id    = "whisper",
        label = "Whisper tiny.en",
        detail = "English. About 117 MB of model files.",
        url   = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-whisper-tiny.en.tar.bz2",
        files = listOf("tiny.en-encoder.int8.onnx", "tiny.en-decoder.int8.onnx", "tiny.en-tokens.txt"),
    )

    val all = listOf(moonshine, whisper)

    /**
     * An id that matches no entry returns moonshine, so callers never get null.
     */
    fun byId(id: String) = all.firstOrNull { it.id == id } ?: moonshine

    /**
     * Each model gets its own folder named by its id, for example filesDir/models/whisper.
     */
    fun dir(context: Context, model: LocalModel) =
        File(context.filesDir, "models/${model.id}")

    /**
     * A model is ready only when every listed file is a regular file with nonzero length. An empty
     * files list would count as ready.
     */
    fun isReady(context: Context, model: LocalModel): Boolean {
        val dir = dir(context, model)
        return model.files.all {
            val file = File(dir, it)
            file.isFile && file.length() > 0
        }
    }

    fun delete(context: Context, model: LocalModel) {
        dir(context, model).deleteRecursively()
    }

    fun download(context: Context, model: LocalModel, client: OkHttpClient = client()): File {
        val target = dir(context, model)
        // The staging folder is wiped first, so leftovers from an earlier failed attempt cannot
        // mix into this extraction.
        val temp = File(context.filesDir, "models/${model.id}.part").apply {
            deleteRecursively()
            mkdirs()
        }
        try {
            client.newCall(Request.Builder().url(model.url).header("User-Agent", "WhisperKeys").build())
                .execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("Empty download")
                    body.byteStream().use { source ->
                        BZip2CompressorInputStream(source).use { bzip ->
                            TarArchiveInputStream(bzip).use { tar ->
                                while (true) {
                                    // nextEntry returns null at the end of the archive, which ends
                                    // the loop.
                                    val entry = tar.nextEntry ?: break
                                    if (!entry.isFile) continue
                                    // Only the base name is kept, so archive folders are flattened
                                    val name = entry.name.substringAfterLast('/')
                                    // Entries not named in model.files are skipped. A later entry
                                    // with the same base name overwrites an earlier one.
                                    if (name !in model.files) continue
                                    // copyTo reads only the current entry's bytes from the tar
                                    // stream.
                                    FileOutputStream(File(temp, name)).use { out -> tar.copyTo(out) }
                                }
                            }
                        }
                    }
                }

            // This repeats isReady's check, so a truncated archive or a missing entry fails here
            // before the existing install is replaced.
            val missing = model.files.filterNot { File(temp, it).isFile && File(temp, it).length() != 0L }
            if (missing.isNotEmpty()) throw IOException("Download was incomplete")

            // The old folder is removed first, so the rename has no existing folder to collide
            // with.
            target.deleteRecursively()
            // If the rename fails, the files are copied instead and the staging folder is then
            // removed.
            if (!temp.renameTo(target)) {
                temp.copyRecursively(target, overwrite = true)
                temp.deleteRecursively()
            }
            return target
        } catch (error: Exception) {
            // Any failure, including an HTTP error, removes the partial output and rethrows. The
            // previous install stays intact unless the failure came after it was deleted.
            temp.deleteRecursively()
            throw error
        }
    }

    /**
     * A read timeout of 0 means no read timeout, so slow, long downloads are not cut off.
     * Connecting still has 20 seconds.
     */
    private fun client() = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
}
