package com.obronex.nhbx.aligames

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView

import java.io.File

// 游戏界面: the game that the updates put in the game folder
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        webView.loadUrl(Uri.fromFile(File(Tools.getInstance().getGameDir(), "index.html")).toString())
    }
}
