/*
 * Runs the update paths end to end. StartActivity posts judgeVersion to a TestServer, and each
 * test follows the intent it starts into DownloadActivity and on to the installer or MainActivity.
 * Answers are set per path before launch: a judgeVersion ret of 2 leads to an APK download, ret 1
 * to the version.php list of zips, and an unparsable answer to the error screen. Results are
 * checked on disk: the installer's file, the game folder's contents and its recorded version.
 */
package com.obronex.nhbx.aligames

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = TestServer()

    @After
    fun stop() = server.close()

    // Launches StartActivity, agreed to before, with judgeVersion's answer; gives the first screen it opens.
    private fun launch(judgeVersion: String): Intent {
        // Set before launch because the request is sent during start-up.
        server.answers["/index.php/Login/judgeVersion"] = judgeVersion.toByteArray()
        RuntimeEnvironment.getApplication().getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE)
            .edit().putBoolean("userAgreementResult", true).commit()
        server.launch()
        // !! fails the test when nothing starts within the wait.
        return nextStartedActivity()!!
    }

    /**
     * Builds a DownloadActivity from the intent and returns its text view. For downloads, the text
     * keeps changing from the worker thread.
     */
    private fun screenText(intent: Intent) =
        shadowOf(Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()).contentView as TextView

    /**
     * Builds an in-memory zip with one entry per name and text pair, in the given order.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in files) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return bytes.toByteArray()
    }

    @Test
    fun newerApkIsDownloadedAndHandedToTheInstaller() {
        server.answers["/game.apk"] = "apk bytes".toByteArray()
        // apk_size becomes the total that DownloadActivity shows; 9 matches the length of "apk
        // bytes".
        val download = launch("""{"ret":"2","url":"${server.address}/game.apk","apk_size":"9"}""")
        assertEquals(1, JSONObject(download.getStringExtra("apkData")!!).getInt("downloadType"))
        Robolectric.buildActivity(DownloadActivity::class.java, download).setup()
        val installer = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer's data is a file URI, so its path reads back the downloaded bytes.
        assertEquals("apk bytes", File(installer.data!!.path!!).readText())
    }

    @Test
    fun newerZipsAreUnpackedInOrderLeavingJumpsOut() {
        // Version 0 is not above the recorded 0 and version 10 is marked isJump, so only 9 and 11
        // are expected, in that order.
        server.answers["/version.php"] = """{"0":{"url":"old","size":"1"},"9":{"url":"${server.address}/9.zip","size":"1"},
            "10":{"isJump":1},"11":{"url":"${server.address}/11.zip","size":"1"}}""".toByteArray()
        server.answers["/9.zip"] = zip("index.html" to "v9", "nine.txt" to "9")
        server.answers["/11.zip"] = zip("index.html" to "v11")
        val download = launch("""{"ret":1}""")
        assertEquals(listOf("9", "11"), download.getStringArrayListExtra("versionList"))
        Robolectric.buildActivity(DownloadActivity::class.java, download).setup()
        assertEquals(MainActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        val game = Tools.getInstance().getGameDir()
        assertEquals("v11", File(game, "index.html").readText())
        // Version 11 overwrites index.html from version 9, while nine.txt, found only in version
        // 9, stays. Zips are layered over each other, not cleared between.
        assertEquals("9", File(game, "nine.txt").readText())
        assertEquals("11", Tools.getInstance().gerCurVersion())
    }

    @Test
    fun nothingNewerOpensTheGameAtOnceOnOneRequestQueueReleasedAtDestroy() {
        // Counts live Volley network threads. Volley's default is four dispatchers per queue, so
        // the limit below allows at most one new queue.
        fun networkDispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive }
        val before = networkDispatchers()
        server.answers["/version.php"] = """{"0":{"url":"old","size":"1"}}""".toByteArray()
        assertEquals(MainActivity::class.java.name, launch("""{"ret":1}""").component!!.className)
        assertTrue(networkDispatchers() - before <= 4)
        // Closing the server destroys the launched StartActivity, after which its static
        // selfInstance is expected to be null.
        server.close()
        assertNull(StartActivity::class.java.getDeclaredField("selfInstance").apply { isAccessible = true }.get(null))
    }

    @Test
    fun badAnswerShowsTheErrorScreen() {
        // A judgeVersion answer that is not JSON is expected to reach DownloadActivity as a 10086
        // error.
        val error = launch("no json")
        assertEquals(10086, JSONObject(error.getStringExtra("apkData")!!).getInt("downloadType"))
        assertEquals("judgeVersion json error", screenText(error).text.toString())
    }

    @Test
    fun failedDownloadShowsItsError() {
        server.answers["/version.php"] = """{"9":{"url":"${server.address}/missing.zip","size":"1"}}""".toByteArray()
        val screen = screenText(launch("""{"ret":1}"""))
        // The download runs on its own thread, so the text is polled until the 404 error for the
        // missing zip appears.
        assertTrue(waitUntil { screen.text.startsWith(Language.server_response_error) })
        // Because the only zip failed, the recorded version stays at the initial 0.
        assertEquals("0", Tools.getInstance().gerCurVersion())
    }

    @Test
    fun gameScreenLoadsTheGameFoldersIndex() {
        Tools.getInstance().verifyVersionIsExits()
        val index = File(Tools.getInstance().getGameDir(), "index.html")
        index.writeText("<html></html>")
        val game = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(game).contentView as WebView
        assertEquals("file://" + index.path, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }
}
