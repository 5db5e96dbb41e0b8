// Stand-in for the update file hosts (downloads.example, storage.example) that
// app.update.UpdateDownloader downloads APKs from: an HTTPS server on 127.0.0.1 serving the files
// put into it. Its certificate (self-signed, for 127.0.0.1) is made at first start with the JDK's
// keytool, and the JVM's trust store is pointed at it, as a test device would have its host's
// certificate installed; the app's trusted-host setting `update_hosts` must name 127.0.0.1. Every
// check of the downloader stays in force.
package stubs.hosts

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory

class FileHost : NanoHTTPD("127.0.0.1", 0) {

    private val files = ConcurrentHashMap<String, ByteArray>()

    val url: String get() = "https://127.0.0.1:$listeningPort"

    /** Serves [bytes] at [path] (such as `/app.apk`) from now on. */
    fun put(path: String, bytes: ByteArray) {
        files[path] = bytes
    }

    fun startSecure(): FileHost {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        makeSecure(makeSSLSocketFactory(keyStore, keyManagers), null)
        start(SOCKET_READ_TIMEOUT, true)
        return this
    }

    override fun serve(session: IHTTPSession): Response {
        val bytes = files[session.uri]
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        return newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive", ByteArrayInputStream(bytes), bytes.size.toLong())
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        private val keyStore: KeyStore by lazy {
            val dir = Files.createTempDirectory("file-host").toFile().apply { deleteOnExit() }
            val keys = File(dir, "host.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keys.path, "-storepass", String(PASSWORD), "-keypass", String(PASSWORD)
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD) } }
            val trust = File(dir, "trust.p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("host", store.getCertificate("host"))
                trust.outputStream().use { store(it, PASSWORD) }
            }
            System.setProperty("javax.net.ssl.trustStore", trust.path)
            System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            store
        }
    }
}
