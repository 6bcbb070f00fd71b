/*
 * Shows one screen of text and, by the "downloadType" in the "apkData" JSON extra, does one of
 * three things: it shows an error text, fetches one APK and passes it to the package installer, or
 * fetches and unpacks a list of zips into the game folder before starting MainActivity. Each
 * download runs on a new worker thread started in onCreate, and every text change goes through
 * showTip, which posts it to the UI thread. download is the step both paths share: it shows
 * progress and failures on screen and returns false on failure, and its callers then stop without
 * going further.
 */
package com.obronex.nhbx.aligames

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.zip.ZipInputStream

import org.json.JSONObject

/**
 * Downloads the APK (downloadType 1) or the resource zips (downloadType 0), or shows an error
 * (downloadType 10086, the text in "url").
 */
class DownloadActivity : Activity() {
    private var tipView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tipView = TextView(this)
        tipView!!.gravity = Gravity.CENTER
        setContentView(tipView)

        val apkData = JSONObject(intent.getStringExtra("apkData")!!)
        val url = apkData.getString("url")
        val apkSize = apkData.optString("apkSize")
        // A downloadType other than 10086, 1 or 0 matches no branch and leaves an empty screen.
        when (apkData.getInt("downloadType")) {
            10086 -> showTip(url)
            1 -> Thread { downloadApk(url, apkSize) }.start()
            0 -> {
                // The two lists are parallel: entry i of versionList names the version that the
                // URL at entry i of zipDownloadList installs. Both extras must be present, or !!
                // throws.
                val versionList = intent.getStringArrayListExtra("versionList")!!
                val zipDownloadList = intent.getStringArrayListExtra("zipDownloadList")!!
                Thread { downloadZips(versionList, zipDownloadList) }.start()
            }
        }
    }

    private fun showTip(content: String) {
        // Worker threads call this, so the text is set inside runOnUiThread, because views may
        // only be touched on the UI thread.
        runOnUiThread { tipView!!.text = content }
    }

    // 下载APK并交给安装程序
    private fun downloadApk(url: String, apkSize: String) {
        val apkFile = File(getExternalFilesDir(null), "update.apk")
        // On failure download has already shown the error, so no installer is started.
        if (!download(url, apkFile, apkSize)) return
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The activity is started on the UI thread, and FLAG_ACTIVITY_NEW_TASK gives the installer
        // its own task.
        runOnUiThread { startActivity(installIntent) }
    }

    // 按顺序下载并解压每个版本的zip, 记录为当前版本, 全部完成后进入游戏
    private fun downloadZips(versionList: List<String>, zipDownloadList: List<String>) {
        // Order matters here. Each zip is unpacked over the files of the one before, and the
        // recorded version advances only after a zip is fully unpacked. For versions 9 and 11, a
        // failed download of 11 leaves the version at 9.
        for (i in versionList.indices) {
            val zipFile = File(cacheDir, versionList[i] + ".zip")
            if (!download(zipDownloadList[i], zipFile, null)) return
            try {
                unzip(zipFile, Tools.getInstance().getGameDir())
            } catch (e: IOException) {
                showTip(Language.io_exception)
                return
            }
            // The zip is deleted only after a successful unpack; after a failure it stays in the
            // cache folder.
            zipFile.delete()
            Tools.getInstance().setCurVersion(versionList[i])
        }
        // Reached only when every zip succeeded, or at once when the lists are empty.
        runOnUiThread {
            startActivity(Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NO_ANIMATION })
            finish()
        }
    }

    private fun unzip(zipFile: File, dir: File) {
        ZipInputStream(zipFile.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Each entry name is taken as a path relative to dir, and existing files are
                // overwritten. That is how a later zip replaces files from an earlier one.
                val file = File(dir, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parent folders are created because a zip may list a file with no folder
                    // entry before it.
                    file.parentFile!!.mkdirs()
                    FileOutputStream(file).use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }

    // Shows the progress against size (or the length the server sends); a failure shows its
    // Language text and gives false.
    private fun download(url: String, file: File, size: String?): Boolean {
        val connection: HttpURLConnection
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                showTip(Language.server_response_error + " " + connection.responseCode)
                return false
            }
        } catch (e: MalformedURLException) {
            showTip(Language.malformedurl_exception)
            return false
        } catch (e: IOException) {
            showTip(Language.conn_server_fail)
            return false
        }
        try {
            // The given size text is shown as the total. With null, the server's content length is
            // used instead, which is -1 when the server sends none.
            val total = size ?: connection.contentLengthLong.toString()
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var read = 0L
                    var count = input.read(buffer)
                    while (count >= 0) {
                        output.write(buffer, 0, count)
                        read += count
                        // Progress is posted after every buffer, for example "16384 / 40000" after
                        // two full 8192-byte reads.
                        showTip("$read / $total")
                        count = input.read(buffer)
                    }
                }
            }
        } catch (e: IOException) {
            showTip(Language.io_exception)
            return false
        }
        return true
    }
}
