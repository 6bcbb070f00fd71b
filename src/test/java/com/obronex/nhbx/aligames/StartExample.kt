/*
 * Walks the start-up flow once against whichever version server the version.address property
 * names, printing each step. It prints the agreement dialog's text, each DownloadActivity's last
 * text, and then either the installer intent or the game's loaded URL with the recorded version.
 * Each started intent that names a class is built as that activity. The loop ends at the first
 * WebView screen, at an intent with no component, or when nothing more starts.
 */
package com.obronex.nhbx.aligames

import android.app.Activity
import android.app.AlertDialog
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start: the host's part, with Robolectric as Android. Not one of the tests; it runs with
 * mvn test -Dtest=StartExample -Dversion.address=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        println("version server: " + Tools.getInstance().VERSION_ADDRESS())
        Robolectric.buildActivity(StartActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        println("StartActivity: splash, dialog " + dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var intent = nextStartedActivity()
        while (intent != null) {
            val name = intent.component?.className
            // Only the installer intent is started without a component, so its action, type and
            // data are printed instead.
            if (name == null) {
                println("installer: ${intent.action} ${intent.type} ${intent.data}")
                return
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
            val view = shadowOf(activity).contentView
            if (view is WebView) {
                println("MainActivity: " + shadowOf(view).lastLoadedUrl + ", version " + Tools.getInstance().gerCurVersion())
                return
            }
            // Waiting for the next intent lets the download finish first, so the text printed
            // after it is the final one. If nothing starts within 10 seconds, the printed text is
            // the error.
            intent = nextStartedActivity()
            println("DownloadActivity: " + (view as TextView).text)
        }
    }
}
