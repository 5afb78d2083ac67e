/*
 * Launches the app through the manifest's launcher entry, as a device would, and reads back what
 * the screen ends up showing. launchApp chains startLauncher and start, then runs the main looper
 * until shown reports either a dialog message or a loaded URL. The tests and StartApp all rely on
 * it to reach a settled screen.
 */
package me.ixlanor.android_app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as the launcher does: the launcher activity, then the activity that it starts,
 * and waits until the status check has loaded the site or shown a dialog.
 */
fun launchApp(): MainActivity {
    val main = start(shadowOf(startLauncher()).nextStartedActivity) as MainActivity
    // The wait is capped at ten seconds of wall-clock time. The sleep gives work on other threads
    // time to progress, while idle runs whatever they have posted to the main looper. If nothing
    // shows by the deadline, the activity is returned anyway.
    val deadline = System.currentTimeMillis() + 10_000
    while (shown(main) == null && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return main
}

/** Starts the activity that the manifest names as the launcher's. */
fun startLauncher(): Activity {
    val app = RuntimeEnvironment.getApplication()
    return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

fun start(intent: Intent): Activity {
    // The class is loaded by name, so any activity the intent names can be built. An intent
    // without an explicit component throws here.
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    // setup takes the activity through create, start, post-create, resume and visible, so it is on
    // screen when returned.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** What the screen shows: the message of the dialog that is showing, or else the URL that the WebView loaded. */
fun shown(activity: MainActivity): String? =
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.messageView)?.text?.toString()
        ?: shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
