/*
 * Copies a loaded RenlaRix native ad's text, icon and media into an AdMob unified native ad mapper
 * once, in the constructor, then hands click and impression tracking back to the RenlaRix SDK.
 * AdMob later calls trackViews with the rendered asset views, which are passed on for
 * registration, and untrackView, which unregisters them. The video flag computed at construction
 * decides both which media view is set and whether the video asset is left out of the clickable
 * views.
 */
package com.google.ads.mediation.renlarix.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.renlarix.sdk.RenlaRixNativeAd
import com.renlarix.sdk.nativeads.NativeImgAsset

/**
 * Google AdMob mapped native ad instance.
 */
class RenlaRixUnifiedNativeAdMapper(
    private val nativeAd: RenlaRixNativeAd,
    admobNativeAdOptions: NativeAdOptions
) : UnifiedNativeAdMapper() {
    /**
     * Read once and shared by init and trackViews, so both agree on whether the media is video.
     */
    private val isMediaViewVideo: Boolean = nativeAd.hasMainVideo()

    init {
        // Set body
        body = nativeAd.getDescriptionText()

        // Set headline
        if (nativeAd.hasTitle()) {
            headline = nativeAd.getTitle()
        }

        // Set cta
        if (nativeAd.hasCtaButtonText()) {
            callToAction = nativeAd.getCtaButtonText()
        }

        // Set icon
        if (nativeAd.hasIcon()) {
            val imageScale: Double = 1.0
            val icon: Drawable? = nativeAd.iconDrawable
            val imageUrl: String? = nativeAd.iconImage?.url
            // The icon is set only when both the drawable and the URL are present; otherwise AdMob
            // gets no icon.
            if (icon != null && imageUrl != null) {
                val uri: Uri = Uri.parse(imageUrl)
                setIcon(RenlaRixNativeMappedImage(icon, uri, imageScale))
            }
        }

        // Set advertiser
        if (nativeAd.hasSponsoredText()) {
            advertiser = nativeAd.getSponsoredText()
        }

        // Set media view
        var mediaView: View? = null
        if (isMediaViewVideo) {
            hasVideoContent = true
            mediaView = nativeAd.mainVideoView
        } else {
            val image: NativeImgAsset? = nativeAd.mainImage
            val imageWidth: Int? = image?.width
            val imageHeight: Int? = image?.height
            if (imageWidth != null && imageHeight != null) {
                // Example: a 1200 by 600 image gives a ratio of 2.0.
                val aspectRatio: Float = imageWidth.toFloat() / imageHeight.toFloat()
                setMediaContentAspectRatio(aspectRatio)
            }
            mediaView = nativeAd.mainImageView
        }
        if (mediaView != null) {
            setMediaView(mediaView)
        }

        // click and impression
        overrideClickHandling = true
        // With both flags set, the RenlaRix SDK records clicks and impressions through the views
        // registered in trackViews.
        overrideImpressionRecording = true
    }

    override fun trackViews(
        containerView: View,
        clickableAssetViews: Map<String, View>,
        nonClickableAssetViews: Map<String, View>
    ) {
        // Keeps only the view objects; when the media is an image, every clickable asset stays.
        val renlaRixClickableViews: List<View> = clickableAssetViews.filter {
            // Exclude video view ("3010" is the media video asset) from clickables.
            if (isMediaViewVideo) it.key != "3010" else true
        }.map { it.value }
        nativeAd.registerViewForInteraction(containerView, renlaRixClickableViews)
    }

    override fun untrackView(view: View) {
        // The passed view is ignored, and all views registered by trackViews are released
        // together.
        nativeAd.unregisterViews()
    }
}
