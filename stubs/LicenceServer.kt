// Stand-in for the app's licence server at webframe.example, which can't be had here. Being a
// licence-server stand-in it always refuses: GET /api/app/<id>/type/<n>/status answers
// {"result":true,"valid":false}, any other path 404. The app reaches it as its HTTPS proxy
// (https.proxyHost/https.proxyPort): it takes the CONNECT, then serves TLS on that socket with the
// self-signed certificate for webframe.example in stubs/webframe.p12.
package stubs

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** Listens on the port that https.proxyHost/https.proxyPort name by default. */
class LicenceServer(port: Int = System.getProperty("https.proxyPort").toInt()) : Closeable {

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    private val tls = SSLContext.getInstance("TLS").apply {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/webframe.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        init(keyManagers.keyManagers, null, null)
    }.socketFactory

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { runCatching { serve(socket) } }
            }
        }
    }

    private fun serve(socket: Socket) = socket.use {
        val connect = readHead(it.getInputStream()).split(" ") // CONNECT host:443 HTTP/1.1
        it.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val host = connect[1].substringBefore(":")
        (tls.createSocket(it, host, 443, true) as SSLSocket).use { secure ->
            secure.useClientMode = false
            val request = readHead(secure.inputStream).split(" ")
            if (request[0] == "GET" && STATUS.matches(request[1])) {
                respond(secure, "200 OK", """{"result":true,"valid":false}""")
            } else {
                respond(secure, "404 Not Found", "")
            }
        }
    }

    /** Reads a request's head byte by byte, so that nothing after it is taken, and returns its first line. */
    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) break
            head.append(b.toChar())
        }
        return head.toString().substringBefore("\r\n")
    }

    private fun respond(socket: Socket, status: String, body: String) {
        socket.getOutputStream().write(
            ("HTTP/1.1 $status\r\nContent-Type: application/json\r\n" +
                "Content-Length: ${body.length}\r\nConnection: close\r\n\r\n$body").toByteArray()
        )
        socket.getOutputStream().flush()
    }

    override fun close() = server.close()

    private companion object {
        val STATUS = Regex("/api/app/[^/]+/type/[^/]+/status")
    }
}
