/*
 * Runs the launch gate for a channel build of the game: user agreement first, then game SDK init,
 * then an APK version check, then a resource version check, ending in MainActivity or
 * DownloadActivity. onCreate builds the splash and registers the SDK receiver; the agreement
 * dialog, or a stored acceptance, calls initSDk. The SDK's success event reaches the companion's
 * goToGame through the static selfInstance. From there two chained Volley POSTs decide between an
 * APK download, a resource update or entering the game. Errors are handed to DownloadActivity as a
 * message rather than shown here.
 */
package com.obronex.nhbx.aligames

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import cn.gundam.sdk.shell.even.SDKEventReceiver
import cn.gundam.sdk.shell.even.Subscribe
import cn.gundam.sdk.shell.exception.AliLackActivityException
import cn.gundam.sdk.shell.open.ParamInfo
import cn.gundam.sdk.shell.open.UCOrientation
import cn.gundam.sdk.shell.param.SDKParams
import cn.uc.gamesdk.UCGameSdk

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Only a single task-root instance proceeds past onCreate; it publishes itself in selfInstance so
 * companion code and SDK callbacks can reach it.
 */
class StartActivity : Activity() {
    private val CHANNEL_NAME = "uc"

    //版本信息集合
    var versionList: ArrayList<String>? = null
    //zip下载集合
    var zipDownloadList: ArrayList<String>? = null
    //zip的size
    var zipSizeList: ArrayList<String>? = null
    /**
     * Main-looper handler, created in onCreate before the receiver can fire; it runs the success
     * path on the main thread and schedules init retries.
     */
    private var handler: Handler? = null
    private var apkUrl: String? = null
    private var apkSize: String? = null
    /**
     * Shared by both version requests; onDestroy cancels and stops it.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //查看该Activity是否已被创建(正常情况一定是没有被创建)
        if (!this.isTaskRoot) {
            Log.d("WSNBB", "Warning!Reduplicate game activity was detected.Activity will finish immediately.")
            finish()
            return
        }

        selfInstance = this

        this.context = this

        //初始化背景图
        this.initLayer()

        //初始化下载数据
        this.initData()

        this.handler = Handler(Looper.getMainLooper())
        this.requestQueue = Volley.newRequestQueue(applicationContext)

        //注册SDK事件接收
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver)
        //初始化SDK
        alertUserAgreement()
    }

    private fun showTips(content: String) {
        // Toast uses selfInstance as context and runs on the UI thread, so it may be called from
        // SDK callbacks.
        this.runOnUiThread { Toast.makeText(selfInstance, content, Toast.LENGTH_LONG).show() }
    }

    // 弹出 用户协议和隐私政策 弹窗
    private fun alertUserAgreement() {
        // Acceptance is kept under the same name for both the preferences file and the key; once
        // true, the dialog is never shown again.
        val sharedPreferences = this.getSharedPreferences("userAgreementResult", MODE_PRIVATE)
        val result = sharedPreferences.getBoolean("userAgreementResult", false)
        // 已经读取了用户协议
        if (result) {
            this.initSDk()
            return
        }
        // The same behaviour key is reported with 0 when the dialog is shown, 1 on agree and -1 on
        // refuse.
        UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.Launchyhxy, 0, "")

        // 首次进入游戏
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        builder.setTitle("服务协议和隐私政策")
        builder.setMessage(Html.fromHtml("请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款，包括但不限于：为了向你提供游戏软件、游戏更新等服务，我们需要收集你的设备信息、操作日志等个人信息。\n你可阅读" + "<a href=\"https://docs.example/html/terms.html\">《服务协议》</a>" + "和" + "<a href=\"https://docs.example/html/privacy.html\">《隐私政策》</a>" + "了解详细情况。如你同意，请点击\"同意\"开始接受我们的服务。"))
        // Not cancelable, so the dialog can only be left through one of the two buttons.
        builder.setCancelable(false)
        builder.setPositiveButton("同意") { dialog, which ->
            //同意
            val editor = sharedPreferences.edit()
            editor.putBoolean("userAgreementResult", true)
            editor.apply()
            //关闭dialog
            dialog.dismiss()
            UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.Launchyhxy, 1, "")
            this@StartActivity.initSDk()
        }
        builder.setNegativeButton("拒绝") { dialog, which ->
            //拒绝
            UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.Launchyhxy, -1, "")
            //关闭dialog
            dialog.dismiss()
            // Refusing exits the whole app instead of just finishing this activity.
            NHBXApplication.appExit()
        }

        val dialog = builder.create()
        dialog.show()
        // The message view only exists after show(), and LinkMovementMethod is what makes the
        // anchor tags in the HTML clickable.
        val tv = dialog.findViewById<View>(android.R.id.message) as TextView
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    // 初始化SDK
    private fun initSDk() {
        Log.d("WSNBB", "init")

        // TapDbUtil is initialised before the network check, so it runs even when initialisation
        // stops for lack of network.
        TapDbUtil.init(this)

        // With no network, the error screen opens and init is not retried; goToGame repeats this
        // same check later.
        if (!selfInstance!!.isNetworkConnected(selfInstance!!.context)) {
            selfInstance!!.showTipError(Language.bad_network_tip)
            return
        }
        // 初始化SDK
        val paramInfo = ParamInfo()
        paramInfo.gameId = 956045
        paramInfo.orientation = UCOrientation.PORTRAIT
        val sdkParams = SDKParams()
        sdkParams.put("gameParams", paramInfo)
        try {
            // 上传行为
            UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchSDKInit, 0, "")
            // Result arrives asynchronously as event 1 or 2 on the receiver; only
            // AliLackActivityException is caught here, and it only prints.
            UCGameSdk.defaultSdk().initSdk(this, sdkParams)
        } catch (e: AliLackActivityException) {
            e.printStackTrace()
        }

    }

    private fun initLayer() {
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.FILL
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageResource(R.drawable.sbg)
        // An ImageView becomes the whole content view; Tools may then swap the background it
        // shows.
        setContentView(imageView, layoutParams)
        Tools.getInstance().changeBgShow(imageView, this)

    }

    /***
     * 初始化版本号、下载地址、文件大小集合
     */
    private fun initData() {
        this.versionList = ArrayList()
        this.zipDownloadList = ArrayList()
        this.zipSizeList = ArrayList()
    }

    // 进入游戏
    private fun goGame() {
        // NO_ANIMATION makes the hand-off from splash to game seamless; this activity is not
        // finished here.
        val startIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        }
        this.startActivity(startIntent)
    }

    private fun checkGame() {
        // Runs before the network request; Tools must be in a state where gerCurVersion can answer
        // before parseVersionInfo runs.
        Tools.getInstance().verifyVersionIsExits()
        // 查看网络版本
        this.verifyVersion()
    }

    private fun checkUpdate() {
        // The count is reported as the extra string so the empty case (no update) is
        // distinguishable in behaviour data.
        val versionListLength = versionList!!.size
        // 上传行为
        UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchRg, 1, "" + versionListLength)
        // 没有需要更新的版本
        if (versionListLength == 0) {
            this.goGame()
            return
        }
        // The last entry is taken as the highest, so the server must list versions in ascending
        // key order. For example, current 5 and server keys 4, 6, 7 give versionList [6, 7]; 7 >
        // 5, so the update screen opens. Keys 3 and 5 give an empty list, so the game starts.
        val versionListMaxStr = versionList!![versionListLength - 1]
        val curVersionStr = Tools.getInstance().gerCurVersion()

        // An "error" current version stops the flow silently here, with no navigation.
        if (curVersionStr == "error") {
            return
        }
        val versionListMaxNum = Integer.parseInt(versionListMaxStr)
        val curVersionNum = Integer.parseInt(curVersionStr)
        if (curVersionStr != versionListMaxStr && curVersionNum < versionListMaxNum) {
            this.gotoGameUpdate()
        } else {
            this.goGame()
        }
    }

    /**
     * 去到游戏更新工程
     */
    private fun gotoGameUpdate() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("url", "")
            // Index 0 exists because checkUpdate calls this only when versionList is non-empty.
            // The url field stays empty since the per-version URLs travel in the zipDownloadList
            // extra.
            jsonObject.put("apkSize", zipSizeList!![0])
            jsonObject.put("downloadType", 0)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }

        val intent = Intent(this, DownloadActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            putExtra("apkData", jsonObject.toString())
            putStringArrayListExtra("versionList", versionList)
            putStringArrayListExtra("zipDownloadList", zipDownloadList)
        }
        this.startActivity(intent)
    }

    // 1.1 获取服务器版本列表
    private fun verifyVersion() {
        // 上传行为
        UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchRg, 0, "")
        // 你的网络地址
        val params = "apptype=android&platform=$CHANNEL_NAME"
        // The channel name is sent so the server returns resource versions for this build.
        val url = "${Tools.getInstance().VERSION_ADDRESS()}/version.php?$params"
        val postRequest = StringFormRequest(
            Request.Method.POST,
            url,
            { response -> this@StartActivity.parseVersionInfo(response) },
            { error ->
                showTipError("verifyVersion: $error")
                // 上传行为
                UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchRg, -1, "")
            })
        postRequest.setShouldCache(false)
        requestQueue!!.add(postRequest)
    }

    // 1.2 解析服务器版本信息
    private fun parseVersionInfo(response: String) {
        try {
            val jsonObject = JSONObject(response)
            // Each key is a version number and each value a nested JSON object with url and size.
            val iterator = jsonObject.keys()

            val curVersionStr = Tools.getInstance().gerCurVersion()
            if (curVersionStr == "error") {
                showTipError("pleate change apk directory")
                return
            }
            val curVersionNum = Integer.parseInt(curVersionStr)

            while (iterator.hasNext()) {
                val next = iterator.next()
                // A key that is not an integer throws NumberFormatException, which the
                // JSONException handler does not catch.
                val netVersionNum = Integer.parseInt(next)
                // 服务器版本不高于当前版本则跳过
                if (curVersionNum >= netVersionNum) {
                    continue
                }

                val netData = jsonObject.getString(next)
                val tempJson = JSONObject(netData)

                // Entries carrying isJump are left out of all three lists, so the download screen
                // never sees them.
                if (!tempJson.has("isJump")) {
                    val url = tempJson.getString("url")
                    val size = tempJson.getString("size")
                    this.versionList!!.add(next)
                    this.zipSizeList!!.add(size)
                    this.zipDownloadList!!.add(url)
                }
            }
            // Runs only after every key has been read, so checkUpdate sees the complete lists.
            this.checkUpdate()
        } catch (e: JSONException) {
            e.printStackTrace()
            showTipError(" version php json parse error ")
        }

    }

    //1.3 去到apk更新工程
    private fun apkUpdate() {
        val jsonObject = JSONObject()
        try {
            // Both fields were set by the judgeVersion reply just before this call; downloadType 1
            // marks an APK download, where gotoGameUpdate uses 0.
            jsonObject.put("url", this.apkUrl)
            jsonObject.put("apkSize", this.apkSize)
            jsonObject.put("downloadType", 1)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val startIntent = Intent(this@StartActivity, DownloadActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            putExtra("apkData", jsonObject.toString())
        }
        this.startActivity(startIntent)
    }

    //0. 检测APK版本号 相同进入游戏 不同下载最新
    private fun checkApkVersion() {
        // 上传行为
        UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchQg, 0, "")

        val versionCode: String
        try {
            // The installed versionCode is what the server compares against to decide whether a
            // new APK is needed.
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            showTipError("NameNotFoundException")
            return
        }

        try {
            // 你的网络地址
            val params = "version=$versionCode&platform=$CHANNEL_NAME"
            val url = "${Tools.getInstance().VERSION_ADDRESS()}/index.php/Login/judgeVersion?$params"

            val postRequest = StringFormRequest(
                Request.Method.POST,
                url,
                { response ->
                    try {
                        val jsonObject = JSONObject(response)
                        // A missing or null ret leaves neither branch taken, so the launch stops
                        // with no screen change.
                        if (!jsonObject.isNull("ret")) {
                            val status = jsonObject.getString("ret")
                            val statusInt = Integer.parseInt(status)

                            // 状态码为2时需要更新apk
                            if (statusInt == 2) {
                                if (!jsonObject.isNull("url")) {
                                    this@StartActivity.apkUrl = jsonObject.getString("url")
                                    // A missing apk_size throws JSONException here, so the error
                                    // screen opens and -1 is reported.
                                    this@StartActivity.apkSize = jsonObject.getString("apk_size")

                                    // 去到apk更新工程
                                    this@StartActivity.apkUpdate()

                                    // 上传行为
                                    UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchQg, 1, "")
                                }
                            } else {
                                // apk版本一致，检查游戏资源
                                this@StartActivity.checkGame()

                                // 上传行为
                                UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchQg, 2, "")
                            }
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showTipError("judgeVersion json error")
                        // 上传行为
                        UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchQg, -1, "")
                    }
                },
                { error ->
                    showTipError(" checkVersion Error: $error")
                    // 上传行为
                    UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchQg, -2, "")
                })
            postRequest.setShouldCache(false)
            requestQueue!!.add(postRequest)

        } catch (e: Exception) {
            showTipError(" CAV Error $e")
            // 上传行为
            UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchQg, -3, "")
        }

    }

    // 显示错误信息
    private fun showTipError(contentStr: String) {
        // Errors are not shown here. The message goes to DownloadActivity inside the url field,
        // marked by its own downloadType value.
        selfInstance!!.runOnUiThread {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("url", contentStr)
                jsonObject.put("apkSize", 1)
                jsonObject.put("downloadType", 10086)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val startIntent = Intent(this@StartActivity, DownloadActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                putExtra("apkData", jsonObject.toString())
            }
            this@StartActivity.startActivity(startIntent)
        }
    }

    // 判断网络是否可用
    private fun isNetworkConnected(context: Context?): Boolean {
        if (context != null) {
            val mConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no default network, activeNetworkInfo is null and the method returns false, as
            // it does for a null context.
            val mNetworkInfo = mConnectivityManager.activeNetworkInfo
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable
            }
        }
        return false
    }

    override fun onDestroy() {
        // Unregistered before super so SDK events, retries and replies stop reaching a destroyed
        // activity.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver)
        handler?.removeCallbacksAndMessages(null)
        requestQueue?.cancelAll(RequestQueue.RequestFilter { true })
        requestQueue?.stop()
        // Clears selfInstance only if it still points here, so a later instance's reference is
        // never wiped by this one.
        if (selfInstance === this) selfInstance = null
        super.onDestroy()
    }

    /**
     * Set to this in onCreate and read only by the network checks.
     */
    private var context: Context? = null
    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Back is consumed and ignored, so the user cannot leave the launcher while it is working.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else {
            super.onKeyDown(keyCode, keyEvent)
        }
    }

    var receiver: SDKEventReceiver = object : SDKEventReceiver() {
        @Subscribe(event = 1)
        private fun onInitSucc() {
            // Posted to the main-looper handler so goToGame and the Volley requests start on the
            // main thread.
            handler!!.post {
                UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchSDKInit, 1, "")
                goToGame()
            }
        }

        @Subscribe(event = 2)
        private fun onInitFailed(data: String) {
            //失败
            UserBehaviourTools.getInstance().uploadBehaviour(UserBehaviourTools.LaunchSDKInit, -1, "")
            this@StartActivity.showTips("初始化失败")
            // Each failure shows a toast and calls initSDk again 5 seconds later. The cycle ends
            // only on success, when the network check fails or at destroy.
            handler!!.postDelayed({ this@StartActivity.initSDk() }, 5000)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        /**
         * Static handle used by goToGame. It is null before onCreate and after this instance is
         * destroyed.
         */
        private var selfInstance: StartActivity? = null
        fun goToGame() {
            // Checked again because the network can drop between SDK init and the version request.
            if (!selfInstance!!.isNetworkConnected(selfInstance!!.context)) {
                selfInstance!!.showTipError(Language.bad_network_tip)
                return
            }
            // 检测版本
            selfInstance!!.checkApkVersion()
        }
    }
}
