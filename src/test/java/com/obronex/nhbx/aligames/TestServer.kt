package com.obronex.nhbx.aligames

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Serves the tests' answers on 127.0.0.1, keyed by path, and points the app at it.
class TestServer : AutoCloseable {
    val answers = HashMap<String, ByteArray>()
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.add("${exchange.requestURI.path} $body")
            val answer = answers[exchange.requestURI.path]
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, if (answer == null) -1 else answer.size.toLong())
            answer?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty("version.address", address)
    }

    override fun close() = server.stop(0)
}

// Runs the main looper until the app starts another activity, and gives its intent.
fun nextStartedActivity(): Intent {
    val application = shadowOf(RuntimeEnvironment.getApplication())
    for (i in 0 until 200) {
        shadowOf(Looper.getMainLooper()).idle()
        application.nextStartedActivity?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("no activity was started")
}
