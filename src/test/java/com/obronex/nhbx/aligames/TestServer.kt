package com.obronex.nhbx.aligames

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

// Serves the tests' answers on 127.0.0.1, keyed by path, and points the app at it. Closing it
// destroys the StartActivities it launched, so that their SDK receivers leave the SDK.
class TestServer : AutoCloseable {
    private val launched = ArrayList<ActivityController<StartActivity>>()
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

    fun launch(): StartActivity = Robolectric.buildActivity(StartActivity::class.java).setup().also { launched.add(it) }.get()

    override fun close() {
        launched.forEach { it.destroy() }
        launched.clear()
        server.stop(0)
    }
}

// Runs the main looper until the condition holds, for 10 seconds at most.
fun waitUntil(condition: () -> Boolean): Boolean {
    for (i in 0 until 200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}

// The intent of the next activity that the app starts, or null when none starts.
fun nextStartedActivity(): Intent? {
    var intent: Intent? = null
    waitUntil { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
    return intent
}
