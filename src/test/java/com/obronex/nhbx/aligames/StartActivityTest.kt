/*
 * Drives StartActivity under Robolectric against a TestServer on the loopback address. The tests
 * check the splash, the agreement dialog and both of its buttons, the version check sent after
 * agreeing, the offline error screen and the new-device flag of the behaviour reports. Each test
 * instance gets its own server, which points the app at itself, and the @After method closes it.
 * Results are read from shadows, from the intents that nextStartedActivity pulls, from shared
 * preferences and from the requests the server recorded.
 */
package com.obronex.nhbx.aligames

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.URLSpan
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import com.tapdb.sdk.TapDB
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh port and empty answers.
     */
    private val server = TestServer()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.close()

    /**
     * Null when no dialog has been shown.
     */
    private fun agreementDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test
    fun launchShowsSplashFillingTheScreenAndEatsBack() {
        val activity = server.launch()
        val splash = shadowOf(activity).contentView as ImageView
        assertEquals(R.drawable.sbg, shadowOf(splash.drawable).createdFromResId)
        assertEquals(context.resources.displayMetrics.heightPixels, splash.layoutParams.height)
        // onKeyDown returning true while the activity is not finishing means the splash consumes
        // back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun secondCopyFinishesAtOnce() {
        val controller = Robolectric.buildActivity(StartActivity::class.java)
        // Not being the task root is the case under test; the asserts expect onCreate to finish
        // the activity with no dialog shown.
        shadowOf(controller.get()).setIsTaskRoot(false)
        assertTrue(controller.create().get().isFinishing)
        assertNull(agreementDialog())
    }

    @Test
    fun agreeStoresChoiceAndChecksApkVersion() {
        server.launch()
        val message = agreementDialog()!!.findViewById<TextView>(android.R.id.message)!!
        // The agreement text is expected to carry two link spans.
        assertEquals(2, (message.text as Spanned).getSpans(0, message.text.length, URLSpan::class.java).size)
        agreementDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waiting for the next started activity also gives the background version request time to
        // reach the server.
        nextStartedActivity()
        assertEquals("uc", TapDB.channel)
        assertTrue(context.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).getBoolean("userAgreementResult", false))
        // The server records each request as its path, a space, then its body, so version=8 and
        // platform=uc are read from the posted form.
        assertTrue(server.requests.any { it.startsWith("/index.php/Login/judgeVersion ") && it.contains("version=8") && it.contains("platform=uc") })
    }

    @Test
    fun refuseEndsTheProcess() {
        server.launch()
        agreementDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button's work is run by idling the main looper before the kill is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    fun laterLaunchSkipsAgreement() {
        // A stored agreement of true is the precondition for skipping the dialog.
        context.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).edit().putBoolean("userAgreementResult", true).commit()
        server.launch()
        assertNull(agreementDialog())
        nextStartedActivity()
        assertTrue(server.requests.any { it.startsWith("/index.php/Login/judgeVersion ") })
    }

    @Test
    fun offlineShowsNetworkError() {
        // A null active network makes the app count as offline.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        server.launch()
        agreementDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val error = JSONObject(nextStartedActivity()!!.getStringExtra("apkData")!!)
        assertEquals(10086, error.getInt("downloadType"))
        // The error screen carries its text in the url field of apkData, which DownloadActivity's
        // 10086 branch shows.
        assertEquals(Language.bad_network_tip, error.getString("url"))
    }

    @Test
    fun reportsMarkOnlyTheFirstRunNew() {
        Settings.System.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Clearing deviceInfo makes the first setContext see a new device.
        context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).edit().clear().commit()
        val tools = UserBehaviourTools.getInstance()
        // isNew is private, so reflection reads it: 1 after the first setContext, then 0 after the
        // second, once the device is saved.
        val isNew = UserBehaviourTools::class.java.getDeclaredField("isNew").apply { isAccessible = true }
        tools.setContext()
        assertEquals(1, isNew.get(tools))
        assertEquals("device-1", tools.getSaveInfo("deviceInfo", "device"))
        tools.setContext()
        assertEquals(0, isNew.get(tools))
    }
}
