/*
 * Shows a consent page in a full-screen WebView and reports each stage of its life to the privacy
 * flow controller, which is taken from AppEngine as the listener. onCreate reads the page URL and
 * timeout from the intent and adds a platform field to the URL. initWebView then sets up the
 * WebView, the JavaScript bridge and a Handler timeout, and starts the load. The page replies
 * through WebAppInterface: it confirms loading, which cancels the timeout, sends consent, or asks
 * to close. Page errors, timeouts and setup exceptions all go through onWebviewLoadError, which
 * ends in closeInitialConsent.
 */
package com.lormeren.appengine.privacymanager.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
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
import com.lormeren.appengine.privacymanager.activity.model.SimpleUserConsent
import com.lormeren.appengine.utils.appendQueryStringField
import com.google.gson.Gson

@SuppressLint("SetJavaScriptEnabled")
class InitialConsentActivity : AppCompatActivity() {

    private val logger = Logger.getLogger("AppEngine [PRIVACY]", javaClass.simpleName)
    /**
     * Load timeout in milliseconds, used when the launching intent has no "packageLoadingTimeout"
     * extra.
     */
    private val timeoutDefaultValue = 10000

    /**
     * Created when the load starts and holds the pending timeout, so that onPackagePageLoaded,
     * load errors and closing can cancel it with removeCallbacksAndMessages(null).
     */
    private var handler: Handler? = null
    /**
     * Set in onCreate and cleared in closeInitialConsent, so callbacks that arrive after closing
     * reach no listener.
     */
    private var listener: InitialConsentActivityListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_initial_consent)

        listener = AppEngine.instance().privacyFlowController
        val packageLoadingTimeout = intent.getIntExtra("packageLoadingTimeout", timeoutDefaultValue)
        // The "url" extra is required, and a missing extra throws here before any WebView setup.
        var url = intent.getStringExtra("url")!!
        url = url.appendQueryStringField("platform", "ANDROID")

        initWebView(url, packageLoadingTimeout)
    }

    private fun initWebView(url: String, packageLoadingTimeout: Int) {
        try {
            findViewById<WebView>(R.id.PrivacyWebView).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.PrivacyWebView).settings.domStorageEnabled = true
            findViewById<WebView>(R.id.PrivacyWebView).settings.setAppCacheEnabled(false)
            findViewById<WebView>(R.id.PrivacyWebView).settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // Page scripts reach WebAppInterface as the global "Android" object, and its methods
            // run on a WebView background thread, not the UI thread.
            findViewById<WebView>(R.id.PrivacyWebView).addJavascriptInterface(WebAppInterface(), "Android")
            findViewById<WebView>(R.id.PrivacyWebView).webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // This runs after every finished page, including later navigations, and the
                    // page must define setIDFA and setAppName.
                    view?.loadUrl("javascript:setIDFA('${AppEngine.instance().advertisingId}')")
                    view?.loadUrl("javascript:setAppName('${ApplicationInfo.getInstance().gameName}')")
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Only the page itself failing counts; a missing image or icon does not.
                    if (request?.isForMainFrame == false) return
                    logger.error("Error loading the consent page")
                    listener?.onLoadingInitialConsentError()
                    onWebviewLoadError()
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Links whose URL contains "iubenda" open outside the app through ACTION_VIEW,
                    // and returning true keeps them out of this WebView; all other links load in
                    // place.
                    if (url!!.contains("iubenda")) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }
                    return false
                }
            }

            runOnUiThread {
                logger.verbose("Loading Initial Consent: $url")
                // Handler() binds to the looper of the current thread, which here is the main
                // thread.
                handler = Handler()
                // If onPackagePageLoaded does not arrive in time, for example within 10000 ms when
                // no extra was given, the load is reported as timed out and the activity closes.
                handler?.postDelayed({
                    logger.error("Timeout ($packageLoadingTimeout ms) reached on loading Initial Consent page")

                    listener?.onLoadingInitialConsentTimeout()
                    onWebviewLoadError()

                }, packageLoadingTimeout.toLong())

                listener?.onLoadingInitialConsentStarted()
                findViewById<WebView>(R.id.PrivacyWebView).loadUrl(url)
            }
        } catch (e: Exception) {
            // Only the missing WebView provider case gets extra logging; every exception still
            // reports an error and closes the activity.
            if (e.message?.contains("Failed to load WebView provider: No WebView installed") == true) {
                logger.verbose("Loading Privacy Center: $e.printStackTrace()")
            }
            listener?.onLoadingInitialConsentError()
            onWebviewLoadError()
        }
    }

    /**
     * Shared failure path that posts the failure event, cancels any pending timeout so it cannot
     * fire again, and then closes.
     */
    private fun onWebviewLoadError() {
        EventDispatcher.getInstance().postEvent("PrivacyEvent_InitialConsentFailedToPresent", this)
        handler?.removeCallbacksAndMessages(null)
        closeInitialConsent()
    }

    /**
     * Closes the Initial Consent
     */
    private fun closeInitialConsent() {
        logger.verbose("Closing Initial Consent")
        handler?.removeCallbacksAndMessages(null)
        listener?.onInitialConsentClosed()
        listener = null
        finish()
    }

    /**
     * Builds the argument for the page's requestFinished, for example
     * {"success":true,"event":"sendRegulationConsent"}, inserted into the JavaScript call as an
     * object literal.
     */
    private fun jsRequestResult(success: Boolean, event: String): String {
        return Gson().toJson(RequestData(success, event))
    }


    /**
     * Disables the back button
     */
    override fun onBackPressed() {
    }


    inner class WebAppInterface {

        /**
         * Receives the user consent from the hosted web layer
         *
         * @param consentStr serialized SimpleUserConsent
         **/
        @JavascriptInterface
        fun sendRegulationConsent(consentStr: String) {
            try {
                logger.verbose("Consent received from Webview: $consentStr")
                // A malformed string throws here and takes the catch path, which closes the
                // activity without posting the replied event.
                val consent = Gson().fromJson(consentStr, SimpleUserConsent::class.java)
                runOnUiThread {
                    findViewById<WebView>(R.id.PrivacyWebView).loadUrl("javascript:requestFinished(${jsRequestResult(true, "sendRegulationConsent")})")
                    // Inside this lambda, this refers to the WebAppInterface instance, so the
                    // event's sender is the bridge object and not the activity.
                    EventDispatcher.getInstance().postEvent("PrivacyEvent_InitialConsentReplied", this, mapOf("consent" to consent))
                }
            } catch (e: Exception) {
                logger.error("Error handling consent defined by user: $e")
                closeInitialConsent()
            }
        }


        /**
         * Closes the Initial Consent Webview
         */
        @JavascriptInterface
        fun closeWebview() {
            // Closes without posting a failure event; since back presses are ignored, this call or
            // a failure path is the way the activity ends.
            closeInitialConsent()
        }

        /**
         * Receive confirmation when the Initial Consent loads successfully
         */
        @JavascriptInterface
        fun onPackagePageLoaded() {
            // Cancelling the handler here stops the timeout from failing a page that has already
            // loaded.
            listener?.onLoadingInitialConsentSuccess()
            handler?.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Payload of the requestFinished reply, serialized by Gson from its two fields.
     */
    inner class RequestData(val success: Boolean, val event: String)

    /**
     * The listener should be used by the component that implements the Initial Consent and controls it's behavior
     */
    interface InitialConsentActivityListener {

        /**
         * Called when the Initial Consent is shown
         */
        fun onInitialConsentShow()

        /**
         * Called when the Initial Consent started to be loaded
         */
        fun onLoadingInitialConsentStarted()

        /**
         * Called when the Initial Consent failed to be loaded
         */
        fun onLoadingInitialConsentError()

        /**
         * Called when the Initial Consent was not loaded inside the timeout period
         */
        fun onLoadingInitialConsentTimeout()

        /**
         * Called when the Initial Consent was loaded successfully
         */
        fun onLoadingInitialConsentSuccess()

        /**
         * Called when the Initial Consent was hidden
         */
        fun onInitialConsentClosed()
    }
}
