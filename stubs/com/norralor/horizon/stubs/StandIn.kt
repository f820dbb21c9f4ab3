// Stands in for the network: a loopback HTTPS proxy (MockWebServer) that the app reaches through the JVM's own proxy
// and trust settings; every tunnelled request is answered by Sites as the host it names.
package com.norralor.horizon.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandIn {
    /** Set once the proxy runs; Robolectric may load this object again in another class loader, which then reuses it. */
    private const val PORT = "horizon.standin.port"

    /**
     * Starts the proxy once per JVM and points `https.proxyHost`/`http.proxyHost` and `javax.net.ssl.trustStore` at it.
     * Call it before anything makes an SSLContext or an OkHttpClient.
     */
    fun start(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(PORT) != null) return
        System.setProperty("java.awt.headless", "true")
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Horizon stand-in CA").build()
        val certificate = HeldCertificate.Builder().commonName("Horizon stand-in")
            .apply { Sites.hosts.forEach { addSubjectAlternativeName(it) } }
            .signedBy(ca).build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, ca.certificate).build().sslSocketFactory(), true)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            // Every connection starts with CONNECT; this policy makes the server switch that socket to TLS after it.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.method == "CONNECT") peek().clearHeaders()
                else runCatching { Sites.answer(Call(request)) }.getOrElse {
                    it.printStackTrace()
                    MockResponse().setResponseCode(500).setBody("stand-in: $it")
                }
        }
        server.start(InetAddress.getByName("localhost"), 0)

        val store = File.createTempFile("stand-in-ca", ".p12").apply { deleteOnExit() }
        store.outputStream().use {
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", ca.certificate) }
                .store(it, "stand-in".toCharArray())
        }
        mapOf(
            "https.proxyHost" to "localhost", "https.proxyPort" to "${server.port}",
            "http.proxyHost" to "localhost", "http.proxyPort" to "${server.port}",
            "javax.net.ssl.trustStore" to store.path, "javax.net.ssl.trustStorePassword" to "stand-in",
            "javax.net.ssl.trustStoreType" to "PKCS12",
            PORT to "${server.port}",
        ).forEach { (key, value) -> System.setProperty(key, value) }
    }
}
