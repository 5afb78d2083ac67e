/*
 * A WebView that loads the configured app URL and keeps in-app navigation on the configured host.
 * Links on other hosts go to outside apps through ACTION_VIEW, except URLs containing "oauth".
 * Page lifecycle callbacks drive DialogManager: a delayed loading dialog on the first page start,
 * dismissal and making the view visible when a page finishes, and an error dialog for host-related
 * errors while offline. setup() must run before any callback or load that uses dialogManager.
 */
package me.ixlanor.android_app.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.util.AttributeSet
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import me.ixlanor.android_app.MainActivity
import me.ixlanor.android_app.R

class MainWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {

    /**
     * Assumes the view is always inflated inside MainActivity; any other context makes this cast
     * throw.
     */
    val activity = context as MainActivity
    lateinit var dialogManager: DialogManager

    /**
     * Limits the loading dialog to the first page start only.
     */
    var isFirstLaunch = true

    init {
        setBackgroundColor(Color.TRANSPARENT)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.userAgentString = "Webframe"
        webChromeClient = MainWebChromeClient()
        webViewClient = MainWebViewClient()
    }

    fun setup() {
        dialogManager = activity.dialogManager
    }

    /**
     * Posts to the UI thread because MainActivity calls this from a background thread.
     */
    fun load(isValid: Boolean) {
        activity.runOnUiThread {
            if (isValid) {
                loadUrl(activity.getString(R.string.app_url))
            } else {
                dialogManager.showErrorDialog(activity.getString(R.string.error_not_valid))
            }
        }
    }

    private class MainWebChromeClient : WebChromeClient() {
        /**
         * Returning true marks messages as handled after they are logged.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            consoleMessage?.let {
                Log.d(
                    "onConsoleMessage",
                    "${it.message()} --> From line ${it.lineNumber()} of ${it.sourceId()}"
                )
            }
            return true
        }
    }

    private inner class MainWebViewClient : WebViewClient() {

        /**
         * Set on each page start and cleared by the first finish or by a connection error, so
         * duplicate finish callbacks do nothing.
         */
        private var isStarted = true

        /**
         * Returns false to keep the URL in the WebView. For hostname example.com, both example.com
         * and m.example.com stay. badexample.com does not, since it lacks the leading dot. Any
         * other URL containing "oauth" also stays, and everything else goes to an external app,
         * silently logged if none can handle it.
         */
        fun shouldOverrideUrlLoading(url: String): Boolean {
            val uri = Uri.parse(url)
            val urlHost = uri.host

            val hostname = activity.getString(R.string.app_hostname)
            if (uri.scheme?.lowercase() == "http" || uri.scheme?.lowercase() == "https") {
                if (urlHost == hostname || urlHost?.endsWith(".$hostname") == true) {
                    return false
                }
            }
            // This matches anywhere in the URL, on any scheme or host.
            if (url.lowercase().contains("oauth")) {
                return false
            }

            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.d("shouldOverrideUrlLoading", e.toString())
            }
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return shouldOverrideUrlLoading(request?.url.toString())
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("onPageStarted", url.toString())
            isStarted = true
            if (isFirstLaunch) {
                isFirstLaunch = false
                dialogManager.showLoadingDialog()
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d("onPageFinished", url.toString())
            // Only handle the first finish after each page start
            if (isStarted) {
                isStarted = false
                dialogManager.dismissDialog()
                visibility = VISIBLE
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            Log.d("onReceivedError", error?.description.toString())

            val requestUrl = request?.url.toString()
            val hostname = activity.getString(R.string.app_hostname)
            // Substring match on the whole URL, so errors from unrelated resources are ignored.
            if (!requestUrl.contains(hostname)) {
                return
            }
            // An error dialog appears only when the device has no usable network; other errors are
            // just logged.
            if (!activity.isConnectionAvailable()) {
                isStarted = false
                dialogManager.showErrorDialog(activity.getString(R.string.error_no_connection))
            }
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
            Log.d("onReceivedHttpError", errorResponse?.statusCode.toString())

            val requestUrl = request?.url.toString()

            val hostname = activity.getString(R.string.app_hostname)
            if (!requestUrl.contains(hostname)) {
                return
            }
        }

        /**
         * Cancels the load on every SSL error instead of proceeding.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            handler?.cancel()
        }
    }
}
