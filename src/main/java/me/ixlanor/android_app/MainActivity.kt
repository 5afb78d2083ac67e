/*
 * Hosts the app's web content and decides whether to load it. onCreate builds the DialogManager
 * before calling webView.setup(), because setup reads that field from this activity. A background
 * thread then fetches a status JSON and passes a boolean to webView.load. Only a successful
 * response with result true and valid false blocks loading; every other outcome loads the page.
 * isConnectionAvailable and reload are public so the web view and layout-bound views can call
 * them.
 */
package me.ixlanor.android_app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import me.ixlanor.android_app.components.DialogManager
import me.ixlanor.android_app.components.MainWebView
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Public so MainWebView.setup can read it, and it must be assigned before that call.
     */
    lateinit var dialogManager: DialogManager

    private lateinit var webView: MainWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        dialogManager = DialogManager(this)

        webView = findViewById(R.id.webView)
        webView.setup()

        // Cookies, including third-party ones for this web view, are accepted so web sessions
        // persist across page loads.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // The network request runs off the main thread; webView.load switches back to the UI
        // thread itself.
        Thread {
            val json = getStatus()
            if (json != null) {
                val result = json.getBoolean("result")
                val valid = json.getBoolean("valid")

                // When the server reports result false, the app loads anyway and only an explicit
                // invalid verdict stops it.
                if (result) {
                    if (valid) {
                        webView.load(true)
                    } else {
                        webView.load(false)
                    }
                } else {
                    webView.load(true)
                }
            } else {
                // A null status, from any network or parse failure, falls back to loading the
                // page.
                webView.load(true)
            }
        }.start()
    }

    /**
     * Back navigates web history first and leaves the activity only when there is no page to
     * return to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returns the parsed status body, or null if opening, reading or parsing throws.
     */
    private fun getStatus(): JSONObject? {
        // Reverses the dot-separated labels of the configured hostname, so a hostname like
        // app.example.com becomes com.example.app in the request path.
        val hostname =
            getString(R.string.app_hostname).split(".").reversed().joinToString(separator = ".")
        val url = URL("https://webframe.example/api/app/${hostname}/type/3/status")

        return try {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            val buffer = StringBuffer()

            // Lines are concatenated without separators, which is enough for parsing JSON; use
            // closes the reader.
            BufferedReader(InputStreamReader(connection.inputStream)).use {
                var input = it.readLine()

                while (input != null) {
                    buffer.append(input)
                    input = it.readLine()
                }
                JSONObject(buffer.toString())
            }
        } catch (e: Exception) {
            Log.d("getStatus", e.toString())
            null
        }
    }

    /**
     * Reports true only when an active network exists and it has a Wi-Fi, cellular or Ethernet
     * transport.
     */
    fun isConnectionAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            else -> capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }
    }

    /**
     * The View parameter matches the signature Android needs for a handler bound from a layout
     * onClick attribute.
     */
    fun reload(v: View) {
        webView.reload()
    }
}
