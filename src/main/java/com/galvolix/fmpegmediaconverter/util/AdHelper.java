package com.galvolix.fmpegmediaconverter.util;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public abstract class AdHelper {

    /**
     * Get common AdRequest to be used by the library
     *
     * @return AdRequest
     */
    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Load banner ad into the AdView
     *
     * @param adView     AdView where the banner ad will be loaded
     * @param adListener AdListener
     */
    public static void loadBannerAd(final AdView adView, AdListener adListener) {
        // Any exception while setting up or requesting the banner is swallowed, so ad failures
        // never reach the caller.
        try {
            // The default listener only makes the view visible once an ad loads. A caller-supplied
            // listener replaces it and must handle visibility itself.
            adView.setAdListener(adListener == null ? new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            } : adListener);
            adView.loadAd(getAdRequest());
        } catch (Exception ignored) {
            //if ad fails to load eat the error
        }
    }

    /**
     * Load pop up ad
     *
     * @param context                  Current context
     * @param adUnitId                 Ad Id
     * @param interstitialAdLoadCallback InterstitialAdLoadCallback
     */
    public static void popUpAd(Context context, String adUnitId, InterstitialAdLoadCallback interstitialAdLoadCallback) {
        // Only starts loading. The result arrives asynchronously through the callback, and nothing
        // is shown here.
        InterstitialAd.load(context, adUnitId, getAdRequest(), interstitialAdLoadCallback);
    }
}
