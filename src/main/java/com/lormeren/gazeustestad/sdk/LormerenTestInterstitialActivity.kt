/*
 * A full-screen test interstitial screen. It reads a tag, an ad id and optional text from the
 * intent extras under the companion keys. The close button finishes the screen, tapping the text
 * asks LormerenTestAdSDK to open the ad link, and onDestroy reports the close. Both SDK calls run
 * only when tag and ad id are non-null, and are skipped silently otherwise.
 */
package com.lormeren.gazeustestad.sdk

import android.app.Activity
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import com.lormeren.gazeustestad.common.log.DefaultLogger
import com.lormeren.gazeustestad.common.log.SmartAdsLogger

class LormerenTestInterstitialActivity : Activity() {

    companion object {
        /**
         * The launching intent must use these exact keys for the extras to be found.
         */
        const val TAG_ID   = "LormerenTestInterstitialActivity.TAG_ID"
        const val AD_ID    = "LormerenTestInterstitialActivity.AD_ID"
        const val AD_TEXT  = "LormerenTestInterstitialActivity.AD_TEXT"
    }

    private val logger: SmartAdsLogger = DefaultLogger(this.javaClass.simpleName, "LormerenTestAdInterstitialActivity")

    private var tag: String? = null
    /**
     * Bundle.getInt returns 0 for a missing key, so this is null only when the intent carries no
     * extras at all.
     */
    private var adId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.verbose("onCreate interstitial activity")

        val bundle = intent.extras
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_lormeren_test_interstitial)

        tag = bundle?.getString(TAG_ID)
        adId = bundle?.getInt(AD_ID)

        val closeImageButton : ImageButton = findViewById(R.id.close_image_button)
        closeImageButton.setOnClickListener { actionClose(tag, adId) }

        // Without AD_TEXT, the text defined in the layout stays.
        bundle?.getString(AD_TEXT)?.let {
            val adViewContainer : TextView = findViewById(R.id.ad_view_container)
            adViewContainer.text = it
        }
        val adViewContainer : TextView = findViewById(R.id.ad_view_container)
        adViewContainer.setOnClickListener { actionClick(tag, adId) }
    }

    /**
     * The close notification is not sent here but from onDestroy, which runs after finish, so it
     * is sent once.
     */
    private fun actionClose(tag : String?, adId: Int?) {
        logger.verbose("The button close was clicked")
        finish()
    }

    override fun onDestroy() {
        // Runs on every destroy that ends the screen, whether from the close button, back
        // navigation or the system, so the SDK hears about the close on every path; a rotation
        // recreates the screen, which stays open.
        if (!isChangingConfigurations) notifyAdClose(tag, adId)
        super.onDestroy()
    }

    private fun notifyAdClose(tag: String?, adId: Int?) {
        if ((tag != null) && (adId != null)) {
            logger.verbose("All parameters satisfied. Notifying the SDK.")
            LormerenTestAdSDK.notifyAdClosed(tag, adId)
        }
    }

    private fun actionClick(tag: String?, adId: Int?) {
        logger.verbose("The ad was clicked")
        if ((tag != null) && (adId != null)) {
            logger.verbose("All parameters satisfied. Notifying the SDK.")
            LormerenTestAdSDK.openAdLink(tag, adId, this)
        }
    }
}
