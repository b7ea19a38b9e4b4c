/*
 * Hosts a web page inside a WebView where the user reviews and changes privacy consent and makes
 * data requests. onCreate reads the page URL, the current consent JSON and a load timeout from the
 * launching Intent. initWebView then configures the WebView, registers WebAppInterface as
 * "Android", starts the timeout and loads the page. After each page load, the advertising id, app
 * name and consent are pushed in through the page's setIDFA, setAppName and setConsent functions.
 * The page calls back through WebAppInterface, and each answer returns as a requestFinished call
 * carrying a JSON result.
 */
package com.lormeren.appengine.privacymanager.activity

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.R
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.info.ApplicationInfo
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.PrivacyManager
import com.lormeren.appengine.privacymanager.PrivacyService
import com.lormeren.appengine.privacymanager.activity.model.SimpleUserConsent
import com.lormeren.appengine.privacymanager.jsonmodel.UserConsent
import com.lormeren.appengine.utils.appendQueryStringField
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PrivacyCenterActivity : AppCompatActivity() {

    val logger: Logger = Logger.getLogger("AppEngine [PRIVACY]", this::class.java.simpleName)
    /**
     * Holds the pending load timeout. It is null until initWebView's UI-thread block runs, so any
     * removal before that does nothing.
     */
    private var handler: Handler? = null
    /**
     * Load timeout in milliseconds, used when the Intent has no packageLoadingTimeout extra.
     */
    private val timeoutDefaultValue = 10_000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_center)

        this.intent.let { intent ->
            val packageLoadingTimeout: Int = intent.getIntExtra("packageLoadingTimeout", timeoutDefaultValue)
            // Both the url and consentJson extras are required. The !! makes a missing one throw a
            // NullPointerException before the WebView is set up.
            var url: String  = intent.getStringExtra("url")!!
            val consentJson: String = intent.getStringExtra("consentJson")!!

            url = url.appendQueryStringField("platform", "ANDROID")

            initWebView(url, packageLoadingTimeout, consentJson)
        }
    }

    private fun initWebView(url: String, packageLoadingTimeout: Int, consentJson: String) {
        try {
            with(findViewById<WebView>(R.id.PrivacyWebView)) {
                // JavaScript must be on for both the injected set* calls and the "Android" bridge.
                // With caching off, the page is fetched afresh each time the screen opens.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.setAppCacheEnabled(false)
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                // Page scripts reach the WebAppInterface methods as
                // Android.sendRegulationConsent(...), Android.closeWebview() and so on.
                addJavascriptInterface(WebAppInterface(), "Android")
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        runOnUiThread {
                            // Each value goes through jsStringLiteral, so it arrives as a quoted,
                            // escaped JavaScript string rather than as code. These three calls
                            // repeat on every finished page load, including later navigations.
                            view?.evaluateJavascript("setIDFA(" + jsStringLiteral(AppEngine.instance().advertisingId) + ")", null)
                            view?.evaluateJavascript("setAppName(" + jsStringLiteral(ApplicationInfo.getInstance().gameName) + ")", null)
                            // consentJson is passed as a string, so the page receives the JSON
                            // text rather than an object.
                            view?.evaluateJavascript("setConsent(" + jsStringLiteral(consentJson) + ")", null)
                        }
                    }

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        super.onReceivedError(view, request, error)
                        // Only the page itself failing counts; a missing image or icon does not.
                        if (request?.isForMainFrame == false) return
                        // A null request makes the test above false as well, so it is treated as a
                        // main-frame failure.
                        logger.error("Error loading the Privacy Center page")
                        findViewById<WebView>(R.id.PrivacyWebView).visibility = View.INVISIBLE
                        createErrorDialog().show()
                        // Cancelling the timeout keeps a second error dialog from appearing for
                        // the same failed load.
                        this@PrivacyCenterActivity.handler?.removeCallbacksAndMessages(null)
                    }
                }
            }
            logger.verbose("Loading Privacy Center: $url")

            runOnUiThread {
                // The Handler is created on the main thread, so the timeout runs there. It is
                // posted before loadUrl so the countdown covers the whole load.
                handler = Handler()
                // Shows the error dialog unless the page reports it has loaded before the timeout
                handler?.postDelayed({
                    logger.error("Timeout (${packageLoadingTimeout} ms) reached on loading Privacy Center page")
                    findViewById<WebView>(R.id.PrivacyWebView).visibility = View.INVISIBLE
                    createErrorDialog().show()
                }, packageLoadingTimeout.toLong())
                findViewById<WebView>(R.id.PrivacyWebView).loadUrl(url)
                // The appear event is posted as soon as loading starts, not when the page
                // finishes.
                EventDispatcher.getInstance().postEvent("PrivacyEvent_PrivacyCenterDidAppear", this)
            }
        } catch (e: Exception) {
            // Only the missing-WebView failure is logged. In every exception case the screen stays
            // open with no page and no error dialog.
            if (e.message?.contains("Failed to load WebView provider: No WebView installed") == true) {
                logger.verbose("Loading Privacy Center: $e.printStackTrace()")
            }
        }
    }

    override fun onDestroy() {
        // A timeout still pending must not show its dialog on the closed screen.
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super.onBackPressed() by default finishes the activity, and the disappear event follows
        // it.
        EventDispatcher.getInstance().postEvent("PrivacyEvent_PrivacyCenterDidDisappear", this)
    }

    private fun createErrorDialog(): AlertDialog {
        val builder = AlertDialog.Builder(this)
        // The dialog cannot be dismissed with back or an outside tap. Its single button, which
        // closes the whole screen, is the only way out.
        builder.setTitle(R.string.privacy_center_dialog_error_title)
            .setMessage(R.string.privacy_center_dialog_error_description)
            .setNeutralButton(R.string.privacy_center_dialog_error_back_btn) { _, _ ->
                closePrivacyCenter()
            }
            .setCancelable(false)

        return builder.create()
    }

    /**
     * Shared exit for the dialog button and the page's closeWebview call. It posts the same
     * disappear event as the back button.
     */
    private fun closePrivacyCenter() {
        EventDispatcher.getInstance().postEvent("PrivacyEvent_PrivacyCenterDidDisappear", this)
        finish()
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun sendRegulationConsent(consentStr: String) {
            try {
                logger.verbose("Consent received from Webview: $consentStr")

                val gson = Gson()
                // The page supplies only level, permissions and screen. The id, package config,
                // override flag and regulation type come from PrivacyManager.currentConfig.
                val consent: SimpleUserConsent = gson.fromJson(consentStr, SimpleUserConsent::class.java)

                // If currentConfig is null, the !! throws, the catch below logs it, and the page
                // gets no requestFinished reply.
                AppEngine.instance().privacyFlowController.handleNewConsent(
                    UserConsent(
                        PrivacyManager.currentConfig!!.id,
                        PrivacyManager.currentConfig!!.packageConfig,
                        consent.consentLevel,
                        consent.permissions,
                        consent.consentScreen
                    ),
                    PrivacyManager.currentConfig!!.overrideConsent,
                    PrivacyManager.currentConfig!!.regulationType
                )

                logger.verbose("Permissions updated!")
                EventDispatcher.getInstance().postEvent("PrivacyEvent_ConsentChanged", this)
                PrivacyManager.logPermissions()

                // Success is reported as
                // requestFinished({"success":true,"event":"sendRegulationConsent"}). A failure
                // sends no reply.
                runOnUiThread {
                    this@PrivacyCenterActivity
                        .findViewById<WebView>(R.id.PrivacyWebView)
                        .loadUrl("javascript:requestFinished(${jsRequestResult(success = true, event = "sendRegulationConsent")})")
                }
            } catch (e: Exception) {
                logger.error("Error handling consent defined by user: $e")
            }
        }

        @JavascriptInterface
        fun onPackagePageLoaded() {
            // The page calls this once it has loaded. Clearing the handler's queue stops the
            // pending timeout dialog.
            handler?.removeCallbacksAndMessages(null)
        }

        @JavascriptInterface
        fun closeWebview() {
            closePrivacyCenter()
        }

        @JavascriptInterface
        fun deleteUserData(userInfoStr: String) {
            logger.verbose("deleteUserData: $userInfoStr")

            val gson = Gson()
            // The JSON must be a flat object of string values. getValue below throws
            // NoSuchElementException if "name" or "email" is absent, and this method has no catch.
            val userInfo: Map<String, String> = gson.fromJson(userInfoStr, object : TypeToken<Map<String, String>>() {}.type)
            val service = PrivacyService()
            service.sendDeleteUserDataRequest(
                ApplicationInfo.getInstance().appIdentifier,
                userInfo.getValue("name"),
                userInfo.getValue("email"),
                {
                    // The success and failure callbacks both answer the page with requestFinished
                    // and differ only in the success flag.
                    runOnUiThread {
                        this@PrivacyCenterActivity
                            .findViewById<WebView>(R.id.PrivacyWebView)
                            .loadUrl("javascript:requestFinished(${jsRequestResult(success = true, event = "deleteUserData")})")
                    }
                },
                {
                    runOnUiThread {
                        this@PrivacyCenterActivity
                            .findViewById<WebView>(R.id.PrivacyWebView)
                            .loadUrl("javascript:requestFinished(${jsRequestResult(success = false, event = "deleteUserData")})")
                    }
                }
            )

        }

        @JavascriptInterface
        fun downloadUserData(userInfoStr: String) {
            logger.verbose("downloadUserData: $userInfoStr")

            val gson = Gson()
            val userInfo: Map<String, String> = gson.fromJson(userInfoStr, object : TypeToken<Map<String, String>>() {}.type)
            val service = PrivacyService()
            // Follows the same flow as deleteUserData, plus an optional "text" field that is
            // passed as null when absent.
            service.sendDownloadUserDataRequest(
                ApplicationInfo.getInstance().appIdentifier,
                userInfo.getValue("name"),
                userInfo.getValue("email"),
                userInfo["text"],
                {
                    runOnUiThread {
                        this@PrivacyCenterActivity
                            .findViewById<WebView>(R.id.PrivacyWebView)
                            .loadUrl("javascript:requestFinished(${jsRequestResult(success = true, event = "downloadUserData")})")
                    }
                },
                {
                    runOnUiThread {
                        this@PrivacyCenterActivity
                            .findViewById<WebView>(R.id.PrivacyWebView)
                            .loadUrl("javascript:requestFinished(${jsRequestResult(success = false, event = "downloadUserData")})")
                    }
                }
            )
        }
    }

    /**
     * Shape of the JSON result handed to the page's requestFinished function.
     */
    inner class RequestData(val success: Boolean, val event: String)

    /**
     * Gson writes the fields by name. For example, success=false and event="downloadUserData" give
     * {"success":false,"event":"downloadUserData"}, which is placed directly into the javascript:
     * URL as an object literal.
     */
    internal fun jsRequestResult(success: Boolean, event: String): String {
        val gson = Gson()
        return gson.toJson(RequestData(success, event))
    }

    /**
     * Turns any value into a JSON string literal through toString(). For example, My "App" becomes
     * "My \"App\"", and a null value becomes the string "null", not JavaScript null.
     */
    private fun jsStringLiteral(value: Any?): String {
        return Gson().toJson(value.toString())
    }

}
