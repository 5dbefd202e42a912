package com.brilevio.simpletext

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import com.brilevio.simpletext.voice.LocalModel
import com.brilevio.simpletext.voice.ModelStore

/** Grants what the app asks for at start. */
fun grantAll(app: Application) {
    shadowOf(app).grantPermissions(
        Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
    )
}

/** Lets the SMS store's background reads land and the screen recompose. */
fun ComposeTestRule.settle() {
    repeat(4) {
        waitForIdle()
        Thread.sleep(100)
    }
    waitForIdle()
}

/** Polls [value], running the main looper's work in between, until it is not null. */
fun <T : Any> eventually(value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(50)
    }
}

/** A .tar.bz2 like the model archives: a folder holding [files], name to text. */
fun tarBz2(files: Map<String, String>): ByteArray {
    val bytes = ByteArrayOutputStream()
    TarArchiveOutputStream(BZip2CompressorOutputStream(bytes)).use { tar ->
        tar.putArchiveEntry(TarArchiveEntry("model/"))
        tar.closeArchiveEntry()
        files.forEach { (name, text) ->
            val data = text.toByteArray()
            tar.putArchiveEntry(TarArchiveEntry("model/$name").apply { size = data.size.toLong() })
            tar.write(data)
            tar.closeArchiveEntry()
        }
    }
    return bytes.toByteArray()
}

/**
 * Serves [archives] (by the file name that ends a model's URL) from this machine. The app's own
 * HTTPS URLs go through a local proxy, MockWebServer, whose certificate this JVM is made to trust.
 */
fun serveModels(archives: Map<String, ByteArray>): Closeable {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("github.com").build()
    val server = MockWebServer()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
    server.dispatcher = object : Dispatcher() {
        // The tunnel reads the policy for the CONNECT request from here.
        override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

        override fun dispatch(request: RecordedRequest): MockResponse = when {
            request.method == "CONNECT" -> MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            else -> archives[request.path!!.substringAfterLast('/')]?.let { MockResponse().setBody(Buffer().write(it)) }
                ?: MockResponse().setResponseCode(404)
        }
    }
    server.start()
    val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("local", certificate.certificate) }
    val trustFile = File.createTempFile("trust", ".p12").apply { outputStream().use { trust.store(it, "local".toCharArray()) } }
    System.setProperty("javax.net.ssl.trustStore", trustFile.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "local")
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    val system = ProxySelector.getDefault()
    ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI) = listOf(server.toProxyAddress())
        override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
    })
    return Closeable {
        ProxySelector.setDefault(system)
        server.shutdown()
    }
}

/** The microphone: hands Robolectric's AudioRecord these 16-bit samples, then nothing. */
class AudioFeed(samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
    private val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        .apply { asShortBuffer().put(samples) }.array()
    @Volatile private var position = 0
    val drained get() = position == bytes.size

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val count = minOf(sizeInBytes, bytes.size - position)
        System.arraycopy(bytes, position, audioData, offsetInBytes, count)
        position += count
        return count
    }
}

/** Puts placeholder files where a downloaded [model] keeps its own. */
fun installModel(app: Application, model: LocalModel) {
    model.files.forEach { File(ModelStore.dir(app, model), it).apply { parentFile!!.mkdirs() }.writeText("weights") }
}
