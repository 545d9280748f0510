/*
 * Wraps an already-loaded drawable, its source URI and a scale as an AdMob native image, and each
 * getter returns its constructor value unchanged.
 */
package com.google.ads.mediation.renlarix.nativead

import android.graphics.drawable.Drawable
import android.net.Uri

import com.google.android.gms.ads.formats.NativeAd

/**
 * Google AdMob mapped native image instance.
 */
class RenlaRixNativeMappedImage(
    private val drawable: Drawable,
    private val imageUri: Uri,
    private val scale: Double
) : NativeAd.Image() {
    override fun getDrawable(): Drawable = drawable

    override fun getUri(): Uri = imageUri

    override fun getScale(): Double = scale
}
