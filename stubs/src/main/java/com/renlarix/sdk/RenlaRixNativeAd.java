/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.renlarix.sdk.nativeads.NativeImgAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * A native ad whose assets the app lays out itself. The creative is a plain one: a title, a
 * description, a call to action, a sponsor, an icon and a main image (a video, or no title, only
 * where {@link RenlaRixStandIn} says so).
 */
public class RenlaRixNativeAd {
    public interface Listener extends AdListener {
    }

    private static final String ASSET_URL = "https://ads.renlarix.example/creative/";

    private final AdSession<Listener> session = new AdSession<>();
    private final Context context;
    private final List<View> registeredViews = new ArrayList<>();
    private final NativeImgAsset iconImage = new NativeImgAsset(ASSET_URL + "icon.png", 128, 128);
    private final NativeImgAsset mainImage = new NativeImgAsset(ASSET_URL + "main.png", 1200, 628);
    private boolean video;
    private boolean titled = true;
    private ImageView mainImageView;
    private View mainVideoView;

    public RenlaRixNativeAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(Listener listener) {
        session.listener = listener;
    }

    public void loadAd() {
        video = RenlaRixStandIn.videoCreative;
        titled = !RenlaRixStandIn.untitledCreative;
        session.load();
    }

    public void loadAdFromBiddingToken(String biddingToken) {
        loadAd();
    }

    public boolean hasTitle() {
        return titled;
    }

    public String getTitle() {
        return titled ? "RenlaRix test ad" : null;
    }

    public String getDescriptionText() {
        return "A plain creative served by the RenlaRix stand-in";
    }

    public boolean hasCtaButtonText() {
        return true;
    }

    public String getCtaButtonText() {
        return "Open";
    }

    public boolean hasSponsoredText() {
        return true;
    }

    public String getSponsoredText() {
        return "RenlaRix";
    }

    public boolean hasIcon() {
        return true;
    }

    public Drawable getIconDrawable() {
        return new ColorDrawable(0xFF1565C0);
    }

    public NativeImgAsset getIconImage() {
        return iconImage;
    }

    public boolean hasMainImage() {
        return true;
    }

    public NativeImgAsset getMainImage() {
        return mainImage;
    }

    public View getMainImageView() {
        if (mainImageView == null) {
            mainImageView = new ImageView(context);
            mainImageView.setImageDrawable(new ColorDrawable(0xFFFFA000));
        }
        return mainImageView;
    }

    public boolean hasMainVideo() {
        return video;
    }

    public View getMainVideoView() {
        if (video && mainVideoView == null) mainVideoView = new View(context);
        return mainVideoView;
    }

    /** The ad renders in the container; a click on any of the given views is the ad's. */
    public void registerViewForInteraction(View container, List<View> clickableViews) {
        unregisterViews();
        for (View view : clickableViews) {
            view.setOnClickListener(clicked -> session.post(Listener::onAdClicked));
            registeredViews.add(view);
        }
        session.show();
    }

    public void unregisterViews() {
        for (View view : registeredViews) view.setOnClickListener(null);
        registeredViews.clear();
    }
}
