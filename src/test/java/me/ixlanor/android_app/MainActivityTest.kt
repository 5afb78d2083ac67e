/*
 * Robolectric tests of MainActivity after launch. Each test starts the app with launchApp, then
 * calls the callbacks of the WebViewClient the activity installed directly, and advances the
 * paused main looper to reach timers. With the LicenceServer running, the status refusal shows a
 * dialog. Without it, the request fails and the site loads. Dialogs are inspected through
 * ShadowDialog.
 */
package me.ixlanor.android_app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.LicenceServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val url = "https://example.com/"
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * The client is taken from the shadow, so tests can fire page events without a real page load.
     */
    private lateinit var client: WebViewClient

    private fun launch() {
        activity = launchApp()
        webView = activity.findViewById(R.id.webView)
        client = shadowOf(webView).webViewClient
    }

    /**
     * Moves the main looper's clock forward by millis and runs what falls due, so the loading
     * timer is reached without real waiting.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A main-frame GET with a gesture and no headers; the client only needs its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Imitates an offline host-lookup failure for url.
     */
    private fun loadError(url: String) = client.onReceivedError(webView, request(url), object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
    })

    @Test
    fun licenceServerRefusalShowsNotValidAndLoadsNothing() {
        // The server runs only while the app launches and is closed by use afterwards.
        LicenceServer().use { launch() }

        assertEquals(activity.getString(R.string.error_not_valid), shown(activity))
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun failedStatusRequestLoadsTheSite() {
        launch()

        // app_url is what gets loaded when the status check cannot complete.
        assertEquals(activity.getString(R.string.app_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals("Webframe", webView.settings.userAgentString)
        // The WebView also gets JavaScript, DOM storage, the fixed user agent Webframe and
        // cookies.
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun loadingDialogShowsAfterTwoAndAHalfSecondsOfTheFirstPageOnly() {
        launch()
        client.onPageStarted(webView, url, null)
        // At 2499 ms there is still no dialog; one more millisecond reaches 2500 and it appears,
        // which pins the threshold exactly.
        idle(2499)
        assertNull(ShadowDialog.getLatestDialog())
        idle(1)
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)

        client.onPageFinished(webView, url)
        assertFalse(loading.isShowing)
        assertTrue(webView.isShown)

        // A later page start creates no new dialog: after 5000 ms the latest dialog is still the
        // same one.
        client.onPageStarted(webView, url + "next", null)
        idle(5000)
        assertEquals(loading, ShadowDialog.getLatestDialog())
    }

    @Test
    fun pageFinishedWithinTwoAndAHalfSecondsKeepsTheLoadingDialogHidden() {
        launch()
        client.onPageStarted(webView, url, null)
        idle(1000)
        client.onPageFinished(webView, url)
        idle(5000)

        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun linksOffTheSiteOpenOutsideTheWebView() {
        launch()
        // The site's own host, its www host and an OAuth page on another host all stay in the
        // WebView: false, and no intent.
        for (link in listOf(url, "http://www.example.com/a", "https://accounts.other.org/oauth/authorize")) {
            assertFalse(link, client.shouldOverrideUrlLoading(webView, request(link)))
            assertNull(link, shadowOf(activity).nextStartedActivity)
        }
        // Other hosts, including notexample.com, which only ends in the site's name, and non-web
        // schemes go out as an ACTION_VIEW intent with the same URI.
        for (link in listOf("https://other.org/", "https://notexample.com/", "mailto:info@example.com")) {
            assertTrue(link, client.shouldOverrideUrlLoading(webView, request(link)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(link), intent.data)
        }
        // With checkActivities(true), startActivity throws when nothing can handle the intent. The
        // link is still reported as handled.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("unhandled://link")))
    }

    @Test
    fun loadErrorOfTheSiteWhileOfflineShowsNoConnectionUntilRetried() {
        launch()
        // A site error while the network is still up raises no dialog.
        loadError(url)
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Empty capabilities make the active network count as offline from here on. An offline
        // error on another host still shows nothing.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        loadError("https://cdn.other.org/lib.js")
        assertNull(ShadowDialog.getLatestDialog())

        // An error on the site's page while offline gives the no-connection message once the page
        // finishes and the looper runs on.
        client.onPageStarted(webView, url, null)
        loadError(url)
        client.onPageFinished(webView, url)
        idle(5000)
        assertEquals(activity.getString(R.string.error_no_connection), shown(activity))

        // The message's second sibling acts as retry: clicking it reloads once, and the next
        // finished load hides the dialog.
        val dialog = ShadowDialog.getLatestDialog()
        (dialog.findViewById<TextView>(R.id.messageView).parent as ViewGroup).getChildAt(1).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backGoesThroughPageHistoryThenLeaves() {
        launch()
        // After one goBack the shadow has no earlier entry, so the second back press finishes the
        // activity.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory(url + "next")

        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        launch()
        val calls = mutableListOf<String>()
        // A recording handler shows that the client answers an SSL error with cancel alone, never
        // proceed.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { calls += "cancel" }
            override fun proceed() { calls += "proceed" }
        }, null)

        assertEquals(listOf("cancel"), calls)
    }
}
