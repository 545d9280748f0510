/*
 * Bridges AppLovin MAX mediation to the RenlaRix ad SDK for banner-style (banner, leader, MREC),
 * interstitial, rewarded and native ads, and supplies RenlaRix bidding tokens as MAX signals. MAX
 * calls initialize, may call collectSignal to get a token, and then calls a load method for each
 * ad. Each load builds a new RenlaRix ad object into the field for its format and attaches a
 * listener that turns RenlaRix callbacks into MAX listener calls. It then loads either from the
 * bid response or by placement alone. Interstitial and rewarded show calls act on the object from
 * the latest load, and onDestroy releases what is held. The initialized flag is static and shared
 * by every adapter instance, while the ad objects belong to a single instance.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.impl.sdk.utils.BundleUtils;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.MaxSignalProvider;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.renlarix.sdk.AdError;
import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.RenlaRixBannerAd;
import com.renlarix.sdk.RenlaRixInterstitialAd;
import com.renlarix.sdk.RenlaRixNativeAd;
import com.renlarix.sdk.RenlaRixRewardedAd;
import com.renlarix.sdk.RenlaRixSettings;
import com.renlarix.sdk.SdkInitListener;
import com.renlarix.sdk.internal.RenlaRixBiddingTokenProvider;
import com.renlarix.sdk.internal.RenlaRixBiddingTokenRequest;
import com.renlarix.sdk.internal.TokenGeneratorListener;
import com.renlarix.sdk.nativeads.NativeImgAsset;
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance keeps at most one ad object per format. Each load overwrites the field for its
 * format, so later show, callback and destroy calls act on the most recent load of that format.
 */
public class RenlaRixMediationAdapter
    extends MediationAdapterBase
    implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxSignalProvider, MaxNativeAdAdapter
{
    /**
     * Key of a Bundle nested in the server parameters, read with getBundle. It holds the banner
     * settings named by the two keys below.
     */
    private static final String PARAM_NAME_CUSTOM_PARAMS_JSON = "custom_parameters";
    /**
     * Color string with an optional # or 0x prefix, turned into the banner background by
     * parseColor.
     */
    private static final String PARAM_NAME_BG_COLOR           = "background_color";
    /**
     * Boolean applied with setMuted to the banner before it loads.
     */
    private static final String PARAM_NAME_INITIALLY_MUTED    = "initially_muted";

    /**
     * Assigned by loadAdViewAd and given to MAX as the ad view when the load succeeds. onDestroy
     * destroys it.
     */
    private              RenlaRixBannerAd        bannerAd;
    /**
     * Assigned by loadNativeAd. The native listener reads this field for titles, media and icons
     * when its callbacks run.
     */
    private              RenlaRixNativeAd        nativeAd;
    /**
     * Assigned by loadInterstitialAd and checked by showInterstitialAd; null means there is
     * nothing to show.
     */
    private              RenlaRixInterstitialAd  interstitialAd;
    /**
     * Assigned by loadRewardedAd and checked by showRewardedAd; null means there is nothing to
     * show.
     */
    private              RenlaRixRewardedAd      rewardedAd;
    /**
     * Static, so once any instance sees init succeed, later initialize calls on any instance
     * report success at once. Only onInitSuccess sets it, so after a failure the next initialize
     * call runs RenlaRix.init again.
     */
    private static final AtomicBoolean             initialized = new AtomicBoolean();

    public RenlaRixMediationAdapter(final AppLovinSdk appLovinSdk)
    {
        super( appLovinSdk );
        log( "Create RenlaRix MAX adapter." );
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity, final OnCompletionListener onCompletionListener)
    {
        log( "Initializing SDK..." );

        // Only a finished success takes this shortcut. A call made while an earlier init is still
        // pending does not see the flag set and goes on to call RenlaRix.init again.
        if ( initialized.get() )
        {
            log( "SDK is already initialized" );
            onCompletionListener.onCompletion( MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null );
            return;
        }

        // Set before RenlaRix.init so it is already in place when init runs.
        RenlaRixSettings.setSdkAdapter( "applovin_custom", getAdapterVersion() );
        // Completion is reported only from these callbacks, so MAX waits until RenlaRix answers.
        // Exactly one of the two callbacks decides whether the result is success or failure.
        SdkInitListener listener = new SdkInitListener()
        {
            @Override
            public void onInitSuccess()
            {
                log( "RenlaRix SDK initialized" );
                initialized.set( true );
                onCompletionListener.onCompletion( MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null );
            }

            @Override
            public void onInitError()
            {
                log( "RenlaRix SDK failed to initialize" );
                onCompletionListener.onCompletion( MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "failed to initialize RenlaRix sdk" );
            }
        };

        log( "Initializing RenlaRix SDK ..." );
        RenlaRix.init( listener );
    }

    @Override
    public String getSdkVersion()
    {
        return RenlaRix.getSdkVersion();
    }

    @Override
    public String getAdapterVersion()
    {
        // The same string is passed to RenlaRixSettings.setSdkAdapter during initialize, so
        // changing it also changes what RenlaRix is told about the adapter.
        return "1.9.1.0";
    }

    @Override
    public void onDestroy()
    {
        // The banner needs destroy and the native ad needs unregisterViews to let go of its views,
        // while interstitial and rewarded references are just cleared. Any throwable is printed
        // and swallowed, so MAX never sees a teardown error. A throw partway through skips the
        // steps after it.
        log( "Destroying adapter" );
        try
        {
            if ( null != bannerAd )
            {
                bannerAd.destroy();
                bannerAd = null;
            }
            if ( null != nativeAd )
            {
                nativeAd.unregisterViews();
                nativeAd = null;
            }
            interstitialAd = null;
            rewardedAd = null;
        }
        catch ( Throwable th )
        {
            th.printStackTrace();
        }
    }

    @Override
    public void collectSignal(final MaxAdapterSignalCollectionParameters parameters, final Activity activity, final MaxSignalCollectionListener callback)
    {
        // Token generation is asynchronous, and the listener passes the token or the failure text
        // to MAX unchanged. Anything thrown while building the request or starting generation
        // becomes a failure callback whose message includes the throwable's text.
        try
        {
            Context context = getContext( activity );
            RenlaRixBiddingTokenRequest tokenRequest = getBiddingTokenRequest( parameters );

            RenlaRixBiddingTokenProvider.getToken( tokenRequest, context, new TokenGeneratorListener()
            {
                @Override
                public void onTokenGenerated(final String token)
                {
                    callback.onSignalCollected( token );
                }

                @Override
                public void onTokenGenerationFailed(final String error)
                {
                    callback.onSignalCollectionFailed( error );
                }
            } );
        }
        catch ( Throwable th )
        {
            callback.onSignalCollectionFailed( "Failed to generate bidding token with internal error " + th );
        }
    }

    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener)
    {
        // isValidString on the bid response chooses between a bidding load and a load by placement
        // ID alone. The same test is repeated in each load method.
        final String bidResponse = parameters.getBidResponse();
        final boolean isBidding = AppLovinSdkUtils.isValidString( bidResponse );
        final String placementId = parameters.getThirdPartyAdPlacementId();

        log( "Loading " + ( isBidding ? "bidding " : "" ) + "interstitial ad for placement: '" + placementId + "'..." );

        // See getContext: the application context is used even when an activity is given.
        Context context = getContext( activity );
        // A new ad object is made for each load. The listener is attached before loading starts so
        // that the load callbacks have a receiver.
        interstitialAd = new RenlaRixInterstitialAd( context, placementId );
        interstitialAd.setListener( createRenlaRixAdListener( listener ) );

        if ( isBidding )
        {
            interstitialAd.loadAdFromBiddingToken( bidResponse );
        }
        else
        {
            interstitialAd.loadAd();
        }
    }

    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener)
    {
        log( "Showing interstitial ad: '" + parameters.getThirdPartyAdPlacementId() + "'..." );

        // Shows only the object from the latest load, and only once RenlaRix reports it loaded.
        // Otherwise MAX gets AD_NOT_READY and RenlaRix is never called.
        if ( interstitialAd != null && interstitialAd.isLoaded() )
        {
            interstitialAd.showAd();
        }
        else
        {
            log( "Unable to show interstitial - no ad loaded" );
            listener.onInterstitialAdDisplayFailed( MaxAdapterError.AD_NOT_READY );
        }
    }

    @Override
    public void loadRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxRewardedAdapterListener listener)
    {
        final String bidResponse = parameters.getBidResponse();
        final boolean isBidding = AppLovinSdkUtils.isValidString( bidResponse );
        final String placementId = parameters.getThirdPartyAdPlacementId();

        log( "Loading " + ( isBidding ? "bidding " : "" ) + "rewarded ad for placement: '" + placementId + "'..." );

        // Same flow as the interstitial load, with the rewarded listener bridge and its reward
        // callback.
        Context context = getContext( activity );
        rewardedAd = new RenlaRixRewardedAd( context, placementId );
        rewardedAd.setListener( createRenlaRixAdListener( listener ) );

        if ( isBidding )
        {
            rewardedAd.loadAdFromBiddingToken( bidResponse );
        }
        else
        {
            rewardedAd.loadAd();
        }
    }

    @Override
    public void showRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxRewardedAdapterListener listener)
    {
        log( "Showing rewarded ad: '" + parameters.getThirdPartyAdPlacementId() + "'..." );

        // Same rule as the interstitial show: a missing or unloaded ad makes MAX get AD_NOT_READY.
        if ( rewardedAd != null && rewardedAd.isLoaded() )
        {
            rewardedAd.showAd();
        }
        else
        {
            log( "Unable to show rewarded ad - no ad loaded" );
            listener.onRewardedAdDisplayFailed( MaxAdapterError.AD_NOT_READY );
        }
    }

    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters parameters, final MaxAdFormat adFormat, final Activity activity, final MaxAdViewAdapterListener listener)
    {
        final String bidResponse = parameters.getBidResponse();
        final boolean isBidding = AppLovinSdkUtils.isValidString( bidResponse );
        final String placementId = parameters.getThirdPartyAdPlacementId();

        log( "Loading " + ( isBidding ? "bidding " : "" ) + adFormat.getLabel() + " for placement: '" + placementId + "'..." );

        Context context = getContext( activity );
        // The banner size comes from the MAX format through convertMaxFormatToAdSize, and the
        // listener is attached before any settings are applied or a load starts.
        bannerAd = new RenlaRixBannerAd( context, placementId, convertMaxFormatToAdSize( adFormat ) );
        bannerAd.setListener( createRenlaRixAdListener( listener ) );

        // The custom settings are applied only when server parameters exist. A missing nested
        // bundle or missing key gives null from the helpers, and the setter is then skipped.
        final Bundle serverParameters = parameters.getServerParameters();

        // Mute and background come from the nested custom_parameters bundle and are applied before
        // loading. Absent or unparseable values leave the RenlaRix defaults.
        if ( serverParameters != null )
        {
            Boolean initiallyMuted = getCustomParamBooleanValue( serverParameters, PARAM_NAME_INITIALLY_MUTED );

            if ( initiallyMuted != null )
            {
                bannerAd.setMuted( initiallyMuted );
            }

            // For example, background_color "#336699" becomes an opaque ColorDrawable. A value
            // that will not parse gives null, and the background is left unchanged.
            ColorDrawable customBackground = parseColor( getCustomParamStringValue( serverParameters, PARAM_NAME_BG_COLOR ) );

            if ( customBackground != null )
            {
                bannerAd.setBackground( customBackground );
            }
        }

        if ( isBidding )
        {
            bannerAd.loadAdFromBiddingToken( bidResponse );
        }
        else
        {
            bannerAd.loadAd();
        }
    }

    @Override
    public void loadNativeAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxNativeAdAdapterListener listener)
    {
        final String bidResponse = parameters.getBidResponse();
        final boolean isBidding = AppLovinSdkUtils.isValidString( bidResponse );
        final String placementId = parameters.getThirdPartyAdPlacementId();

        log( "Loading " + ( isBidding ? "bidding " : "" ) + "native ad for placement: '" + placementId + "'..." );

        Context context = getContext( activity );
        // Assigned before the listener is made, because the listener reads this field when each
        // callback runs rather than capturing the object.
        nativeAd = new RenlaRixNativeAd( context, placementId );

        // This overload also takes the response parameters, so the listener can read the template
        // name from the server parameters.
        nativeAd.setAdListener( createRenlaRixAdListener( parameters, listener ) );

        if ( isBidding )
        {
            nativeAd.loadAdFromBiddingToken( bidResponse );
        }
        else
        {
            nativeAd.loadAd();
        }
    }

    /**
     * Builds the privacy preferences sent with a token request from the wrapping SDK's consent
     * dialog state and the privacy flags on each request. Each newer field is set only when the
     * wrapping SDK's version code reaches the given threshold, so older SDKs leave that field at
     * the builder default.
     */
    private RenlaRixBiddingTokenRequest getBiddingTokenRequest(final MaxAdapterParameters parameters)
    {
        RenlaRixPrivacyPreferences.Builder builder = new RenlaRixPrivacyPreferences.Builder();
        // setSubjectToGdpr receives true only when the consent dialog state is APPLIES; every
        // other state sends false.
        boolean hasUserConsent = getWrappingSdk().getConfiguration().getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES;
        builder.setSubjectToGdpr( hasUserConsent );

        if ( AppLovinSdk.VERSION_CODE >= 91100 )
        {
            // Worked cases: isDoNotSell true sends "1YY-", false sends "1YN-", and null sends
            // "1---". Null is what getPrivacySetting returns on newer SDKs when the lookup fails.
            Boolean isDoNotSell = getPrivacySetting( "isDoNotSell", parameters );
            if ( isDoNotSell != null )
            {
                String consentString = isDoNotSell ? "1YY-" : "1YN-";
                builder.setUsPrivacyConsentString( consentString );
            }
            else
            {
                builder.setUsPrivacyConsentString( "1---" );
            }
        }

        if ( AppLovinSdk.VERSION_CODE >= 11040399 )
        {
            // The IAB consent string is passed only when MAX supplies one, so the builder keeps
            // its default otherwise.
            if ( parameters.getConsentString() != null )
            {
                builder.setIabConsentString( parameters.getConsentString() );
            }
        }

        // When the flag is unknown, setSubjectToCoppa is never called and the builder default
        // stands.
        Boolean isAgeRestrictedUser = getPrivacySetting( "isAgeRestrictedUser", parameters );
        if ( isAgeRestrictedUser != null )
        {
            builder.setSubjectToCoppa( isAgeRestrictedUser );
        }

        // The testing flag travels in the request next to the privacy preferences.
        final boolean isTesting = parameters.isTesting();

        return new RenlaRixBiddingTokenRequest( builder.build(), isTesting );
    }

    /**
     * Looks up a public no-argument method by name with reflection and invokes it. A getter that
     * is not present then shows up as a caught exception here instead of a link error. On any
     * failure, including a ClassCastException from the cast, it logs and returns null on newer
     * wrapping SDKs, meaning unknown, or false on older ones. A getter that returns null also
     * passes null through.
     */
    private Boolean getPrivacySetting(final String privacySetting, MaxAdapterParameters parameters)
    {
        try
        {
            Class<?> parametersClass = parameters.getClass();
            Method privacyMethod = parametersClass.getMethod( privacySetting );
            return (Boolean) privacyMethod.invoke( parameters );
        }
        catch ( Exception exception )
        {
            log( "Error getting privacy setting " + privacySetting + " with exception: ", exception );
            return AppLovinSdk.VERSION_CODE >= 9140000 ? null : false;
        }
    }

    @Nullable
    private Bundle getServerCustomParams(final Bundle serverParameters)
    {
        // Returns null when the key is missing. Bundle.getBundle also returns null when the stored
        // value is not a Bundle, so callers must null-check the result either way.
        if ( !serverParameters.containsKey( PARAM_NAME_CUSTOM_PARAMS_JSON ) ) return null;
        return serverParameters.getBundle( PARAM_NAME_CUSTOM_PARAMS_JSON );
    }

    @Nullable
    private String getCustomParamStringValue(final Bundle serverParameters, final String customParamName)
    {
        try
        {
            // Returns the trimmed value, or null when the nested bundle or the key is missing.
            // Exceptions from reading or trimming are printed and also give null, so callers
            // cannot tell a missing value from an unreadable one.
            Bundle customParams = getServerCustomParams( serverParameters );
            if ( customParams == null ) return null;
            if ( !customParams.containsKey( customParamName ) ) return null;
            return customParams.getString( customParamName ).trim();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return null;
    }

    @Nullable
    private Boolean getCustomParamBooleanValue(final Bundle serverParameters, final String customParamName)
    {
        try
        {
            // The containsKey check matters because Bundle.getBoolean returns false for a missing
            // key, which would force muting off. With the check, a missing key gives null and
            // setMuted is skipped.
            Bundle customParams = getServerCustomParams( serverParameters );
            if ( customParams == null ) return null;
            if ( !customParams.containsKey( customParamName ) ) return null;
            return customParams.getBoolean( customParamName );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Any format other than LEADER and MREC, plain BANNER included, falls through to the 320x50
     * size.
     */
    private RenlaRixBannerAd.AdSize convertMaxFormatToAdSize(final MaxAdFormat adFormat)
    {
        if ( adFormat == MaxAdFormat.LEADER )
        {
            return RenlaRixBannerAd.AdSize.BANNER_728x90;
        }
        else if ( adFormat == MaxAdFormat.MREC )
        {
            return RenlaRixBannerAd.AdSize.BANNER_300x250;
        }
        else
        {
            return RenlaRixBannerAd.AdSize.BANNER_320x50;
        }
    }

    /**
     * Strips one lowercase prefix, # or 0x, and pads the value to ARGB with an opaque "ff" alpha
     * when six or fewer digits remain. It then parses the result as hex. An eight-digit value
     * keeps its own alpha, and null or non-hex input returns null.
     */
    @Nullable
    private ColorDrawable parseColor(String backgroundColorValue)
    {
        // Remove #, 0x
        if ( backgroundColorValue == null ) return null;
        if ( backgroundColorValue.startsWith( "#" ) )
        {
            backgroundColorValue = backgroundColorValue.substring( 1 );
        }
        else if ( backgroundColorValue.startsWith( "0x" ) )
        {
            backgroundColorValue = backgroundColorValue.substring( 2 );
        }
        // Add alpha
        if ( backgroundColorValue.length() <= 6 )
        {
            backgroundColorValue = "ff" + backgroundColorValue;
        }

        try
        {
            // Parsed as a long because a value starting with ff goes past Integer.MAX_VALUE. For
            // example, "ff336699" is 4281558681; the int cast keeps the low 32 bits, which form
            // the ARGB color.
            long color = Long.parseLong( backgroundColorValue, 16 );
            return new ColorDrawable( (int) color );
        }
        catch ( NumberFormatException ex )
        {
            return null;
        }

    }

    @NonNull
    private Context getContext(@Nullable Activity activity)
    {
        // All RenlaRix objects get an application context, falling back to the adapter's own when
        // MAX passes no activity. So the ad objects are never handed the activity itself.
        return activity != null ? activity.getApplicationContext() : getApplicationContext();
    }

    /**
     * Maps RenlaRix interstitial callbacks to MAX: loaded, not filled as NO_FILL, rendered as
     * displayed, clicked, and closed as hidden. onAdError logs the code and message when an error
     * object is given.
     */
    private RenlaRixInterstitialAd.Listener createRenlaRixAdListener(final MaxInterstitialAdapterListener maxListener)
    {
        return new RenlaRixInterstitialAd.Listener()
        {
            @Override
            public void onAdClosed()
            {
                log( "InterstitialAd::onAdClosed" );
                maxListener.onInterstitialAdHidden();
            }

            @Override
            public void onAdLoaded()
            {
                log( "InterstitialAd::onAdLoaded" );
                maxListener.onInterstitialAdLoaded();
            }

            @Override
            public void onAdNotFilled()
            {
                log( "InterstitialAd::onAdNotFilled" );
                maxListener.onInterstitialAdLoadFailed( MaxAdapterError.NO_FILL );
            }

            @Override
            public void onAdRendered()
            {
                log( "InterstitialAd::onAdRendered" );
                maxListener.onInterstitialAdDisplayed();
            }

            @Override
            public void onAdClicked()
            {
                log( "InterstitialAd::onAdClicked" );
                maxListener.onInterstitialAdClicked();
            }

            @Override
            public void onAdExpired()
            {
                log( "InterstitialAd::onAdExpired" );
                // Expiry is reported through the load-failure callback with AD_EXPIRED, not as a
                // display failure.
                maxListener.onInterstitialAdLoadFailed( MaxAdapterError.AD_EXPIRED );
            }

            @Override
            public void onAdError(final AdError adError)
            {
                if ( adError != null )
                {
                    log( "InterstitialAd::onAdError [adErrorCode" + adError.getErrorCode() + ", adErrorMsg: " + adError.getErrorMessage() + "]" );
                }
                else
                {
                    log( "InterstitialAd::onAdError" );
                }
            }
        };
    }

    private RenlaRixNativeAd.Listener createRenlaRixAdListener(final MaxAdapterResponseParameters parameters, final MaxNativeAdAdapterListener maxListener)
    {
        return new RenlaRixNativeAd.Listener()
        {

            // Read once when the listener is made, so onAdLoaded sees the server parameters of the
            // request that started this load.
            final Bundle serverParameters = parameters.getServerParameters();

            @Override
            public void onAdLoaded()
            {
                log( "NativeAd::onAdLoaded" );

                // A non-empty template name marks a template ad, which must have a title. For
                // example, a template with an empty title gives MISSING_REQUIRED_NATIVE_AD_ASSETS
                // and no MaxNativeAd is built, while without a template an empty title is
                // accepted.
                String templateName = BundleUtils.getString( "template", "", serverParameters );
                boolean isTemplateAd = AppLovinSdkUtils.isValidString( templateName );

                if ( isTemplateAd && TextUtils.isEmpty( nativeAd.getTitle() ) )
                {
                    e( "Native ad (" + nativeAd + ") does not have required assets." );
                    maxListener.onNativeAdLoadFailed( MaxAdapterError.MISSING_REQUIRED_NATIVE_AD_ASSETS );
                    return;
                }

                // The media views are Android views, so choosing media, building the MAX ad and
                // reporting it to MAX all happen inside this UI-thread block.
                AppLovinSdkUtils.runOnUiThread( () -> {
                    View mediaView = null;
                    boolean isMediaViewVideo = false;
                    float mediaContentAspectRatio = 0.0f;

                    // Video is chosen over image. The video ratio comes from the laid-out view and
                    // stays 0 until the view has a size. The image ratio comes from the asset's
                    // stated size: for example, 1200 by 628 gives about 1.91.
                    if ( nativeAd.hasMainVideo() )
                    {
                        mediaView = nativeAd.getMainVideoView();
                        // This is stored in MaxRenlaRixNativeAd, and prepareForInteraction uses it
                        // to leave a video view out of the clickable list.
                        isMediaViewVideo = true;
                        if ( mediaView != null && mediaView.getWidth() > 0 && mediaView.getHeight() > 0 )
                        {
                            mediaContentAspectRatio = (float) mediaView.getWidth() / mediaView.getHeight();
                        }
                    }
                    else if ( nativeAd.hasMainImage() )
                    {
                        mediaView = nativeAd.getMainImageView();
                        isMediaViewVideo = false;
                        NativeImgAsset imgAsset = nativeAd.getMainImage();
                        if ( imgAsset != null && imgAsset.getWidth() != null && imgAsset.getHeight() != null )
                        {
                            mediaContentAspectRatio = (float) imgAsset.getWidth() / imgAsset.getHeight();
                        }
                    }
                    d( "Native Ad mediaContentAspectRatio: " + mediaContentAspectRatio );

                    // The icon stays null when RenlaRix reports none, and the builder then gets a
                    // null icon.
                    MaxNativeAd.MaxNativeAdImage iconImage = null;
                    if ( nativeAd.hasIcon() )
                    {
                        Drawable iconDrawable = nativeAd.getIconDrawable();
                        iconImage = new MaxNativeAd.MaxNativeAdImage( iconDrawable );
                    }

                    MaxNativeAd.Builder builder = new MaxNativeAd.Builder().setAdFormat( MaxAdFormat.NATIVE )
                        .setBody( nativeAd.getDescriptionText() )
                        .setTitle( nativeAd.getTitle() )
                        .setCallToAction( nativeAd.getCtaButtonText() )
                        .setAdvertiser( nativeAd.getSponsoredText() )
                        .setMediaView( mediaView )
                        .setIcon( iconImage );

                    // The ratio is passed only on newer wrapping SDKs and only when it is a
                    // positive number. A ratio of 0 from unmeasured media, or NaN, leaves it
                    // unset.
                    if ( AppLovinSdk.VERSION_CODE >= 11040000 && !Float.isNaN( mediaContentAspectRatio ) && mediaContentAspectRatio > 0 )
                        builder.setMediaContentAspectRatio( mediaContentAspectRatio );

                    // The RenlaRix ad object is kept so view registration can run later in
                    // prepareForInteraction.
                    MaxNativeAd maxRenlaRixNativeAd = new MaxRenlaRixNativeAd( builder, nativeAd, isMediaViewVideo );

                    maxListener.onNativeAdLoaded( maxRenlaRixNativeAd, null );
                } );
            }

            @Override
            public void onAdNotFilled()
            {
                log( "NativeAd::onAdNotFilled" );
                maxListener.onNativeAdLoadFailed( MaxAdapterError.NO_FILL );
            }

            @Override
            public void onAdRendered()
            {
                log( "NativeAd::onAdRendered" );
                // MAX is told the ad is displayed when RenlaRix reports it rendered, with no extra
                // info bundle.
                maxListener.onNativeAdDisplayed( null );
            }

            @Override
            public void onAdClicked()
            {
                log( "NativeAd::onAdClicked" );
                maxListener.onNativeAdClicked();
            }

            @Override
            public void onAdError(@NonNull final AdError adError)
            {
                if ( adError != null )
                {
                    log( "NativeAd::onAdError [adErrorCode" + adError.getErrorCode() + ", adErrorMsg: " + adError.getErrorMessage() + "]" );
                }
                else
                {
                    log( "NativeAd::onAdError" );
                }
            }

            @Override
            public void onAdExpired()
            {
                log( "NativeAd::onAdExpired" );
                // As with the other formats, expiry is reported as a load failure with AD_EXPIRED.
                maxListener.onNativeAdLoadFailed( MaxAdapterError.AD_EXPIRED );
            }
        };
    }

    private RenlaRixRewardedAd.Listener createRenlaRixAdListener(final MaxRewardedAdapterListener maxListener)
    {
        return new RenlaRixRewardedAd.Listener()
        {
            @Override
            public void onAdClosed()
            {
                log( "RewardedAd::onAdClosed" );
                maxListener.onRewardedAdHidden();
            }

            @Override
            public void onUserEarnedReward()
            {
                log( "RewardedAd::onUserEarnedReward" );
                // RenlaRix gives no reward details, so each reward callback sends MAX a reward
                // with an empty label and an amount of 0.
                MaxReward reward = new MaxReward()
                {
                    @Override
                    public String getLabel()
                    {
                        return "";
                    }

                    @Override
                    public int getAmount()
                    {
                        return 0;
                    }
                };
                maxListener.onUserRewarded( reward );
            }

            @Override
            public void onAdLoaded()
            {
                log( "RewardedAd::onAdLoaded" );
                // Load success carries no payload; the loaded object stays in the rewardedAd field
                // for showRewardedAd.
                maxListener.onRewardedAdLoaded();
            }

            @Override
            public void onAdNotFilled()
            {
                log( "RewardedAd::onAdNotFilled" );
                maxListener.onRewardedAdLoadFailed( MaxAdapterError.NO_FILL );
            }

            @Override
            public void onAdRendered()
            {
                log( "RewardedAd::onAdRendered" );
                maxListener.onRewardedAdDisplayed();
            }

            @Override
            public void onAdClicked()
            {
                log( "RewardedAd::onAdClicked" );
                maxListener.onRewardedAdClicked();
            }

            @Override
            public void onAdExpired()
            {
                log( "RewardedAd::onAdExpired" );
                // Expiry reuses the load-failure callback, so MAX treats the rewarded ad as never
                // loaded.
                maxListener.onRewardedAdLoadFailed( MaxAdapterError.AD_EXPIRED );
            }

            @Override
            public void onAdError(final AdError adError)
            {
                if ( adError != null )
                {
                    log( "RewardedAd::onAdError [adErrorCode" + adError.getErrorCode() + ", adErrorMsg: " + adError.getErrorMessage() + "]" );
                }
                else
                {
                    log( "RewardedAd::onAdError" );
                }
            }
        };
    }

    private RenlaRixBannerAd.Listener createRenlaRixAdListener(MaxAdViewAdapterListener listener)
    {
        return new RenlaRixBannerAd.Listener()
        {
            @Override
            public void onAdExpanded()
            {
                log( "BannerAd::onAdExpanded" );
                listener.onAdViewAdExpanded();
            }

            @Override
            public void onAdCollapsed()
            {
                log( "BannerAd::onAdCollapsed" );
                listener.onAdViewAdCollapsed();
            }

            @Override
            public void onAdLoaded()
            {
                log( "BannerAd::onAdLoaded" );
                // MAX gets the bannerAd field as the view. It is read when the callback fires, so
                // it is the banner from this instance's latest loadAdViewAd.
                listener.onAdViewAdLoaded( bannerAd );
            }

            @Override
            public void onAdNotFilled()
            {
                log( "BannerAd::onAdNotFilled" );
                listener.onAdViewAdLoadFailed( MaxAdapterError.NO_FILL );
            }

            @Override
            public void onAdRendered()
            {
                log( "BannerAd::onAdRendered" );
                listener.onAdViewAdDisplayed();
            }

            @Override
            public void onAdClicked()
            {
                log( "BannerAd::onAdClicked" );
                listener.onAdViewAdClicked();
            }

            @Override
            public void onAdExpired()
            {
                log( "BannerAd::onAdExpired" );
                // Expiry is reported as a load failure with AD_EXPIRED.
                listener.onAdViewAdLoadFailed( MaxAdapterError.AD_EXPIRED );
            }

            @Override
            public void onAdError(final AdError adError)
            {
                if ( adError != null )
                {
                    log( "BannerAd::onAdError [adErrorCode" + adError.getErrorCode() + ", adErrorMsg: " + adError.getErrorMessage() + "]" );
                }
                else
                {
                    log( "BannerAd::onAdError" );
                }
                // Every banner error, whatever its RenlaRix code, reaches MAX as a display failure
                // with INTERNAL_ERROR.
                listener.onAdViewAdDisplayFailed( MaxAdapterError.INTERNAL_ERROR );
            }
        };
    }

    /**
     * Return a list of views to be registered for click interaction.
     */
    private List<View> getClickableViews(final MaxNativeAdView maxNativeAdView)
    {
        // Below this wrapping SDK version code, the list is built by hand from the title,
        // advertiser, body, icon and call-to-action views, skipping any the layout lacks. An image
        // media view is added later by prepareForInteraction.
        if ( AppLovinSdk.VERSION_CODE < 11050300 )
        {
            // The capacity of 5 matches the five candidate views checked below.
            List<View> clickableViews = new ArrayList<>( 5 );

            if ( maxNativeAdView.getTitleTextView() != null ) clickableViews.add( maxNativeAdView.getTitleTextView() );
            if ( maxNativeAdView.getAdvertiserTextView() != null ) clickableViews.add( maxNativeAdView.getAdvertiserTextView() );
            if ( maxNativeAdView.getBodyTextView() != null ) clickableViews.add( maxNativeAdView.getBodyTextView() );
            if ( maxNativeAdView.getIconImageView() != null ) clickableViews.add( maxNativeAdView.getIconImageView() );
            if ( maxNativeAdView.getCallToActionButton() != null ) clickableViews.add( maxNativeAdView.getCallToActionButton() );

            return clickableViews;
        }
        else
        {
            return maxNativeAdView.getClickableViews();
        }
    }

    /**
     * Wraps a RenlaRix native ad so the rendered MAX views can be registered with it for
     * interaction.
     */
    private class MaxRenlaRixNativeAd
        extends MaxNativeAd
    {
        /**
         * The RenlaRix object that the adapter's nativeAd field held when this ad loaded. Keeping
         * it here means registration targets this ad even after a later load replaces the field.
         */
        private final RenlaRixNativeAd nativeAd;

        /**
         * True when the media view is the RenlaRix video view; it decides whether the media view
         * is made clickable.
         */
        private final boolean isMediaViewVideo;

        public MaxRenlaRixNativeAd(@NonNull MaxNativeAd.Builder builder, @NonNull RenlaRixNativeAd nativeAd, boolean isMediaViewVideo)
        {
            super( builder );

            this.nativeAd = nativeAd;
            this.isMediaViewVideo = isMediaViewVideo;
        }

        @Override
        public boolean prepareForInteraction(final List<View> clickableViews, final ViewGroup container)
        {
            // Copies the incoming list, so adding the media view never changes the caller's list.
            final List<View> viewsList = new ArrayList<>( clickableViews );

            // An image media view is made clickable, while a video view is left out of the list.
            if ( !isMediaViewVideo )
            {
                View mediaView = getMediaView();
                if ( null != mediaView ) viewsList.add( mediaView );
            }

            // The container is registered along with the views. The method always returns true,
            // telling MAX that registration was handled.
            nativeAd.registerViewForInteraction( container, viewsList );

            return true;
        }

        @Override
        public void prepareViewForInteraction(final MaxNativeAdView maxNativeAdView)
        {
            // Path that receives the whole MaxNativeAdView: getClickableViews builds the list from
            // it, and the same view serves as the container.
            prepareForInteraction( RenlaRixMediationAdapter.this.getClickableViews( maxNativeAdView ), maxNativeAdView );
        }
    }
}
