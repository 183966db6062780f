/*
 * Starts the Mobile Ads SDK and loads the banner and interstitial ad unit ids from string
 * resources into static fields. initMobileAds must run before the getters are used, since until
 * then they return null.
 */
package com.lannoza.ringtonecutterandaudiojoiner.helper;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lannoza.ringtonecutterandaudiojoiner.R;

public abstract class AdUnitIdFetcher {
    public static String getBannerAdUnitId() {
        return ReleaseAds.BANNER_AD_UNIT_ID;
    }

    public static String getInterstitialAdUnitId() {
        return ReleaseAds.INTERSTITIAL_AD_UNIT_ID;
    }

    public static void initMobileAds(final Context context) {
        // The completion listener is empty, so nothing waits for the SDK to finish starting.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        ReleaseAds.init(context);
    }

    /**
     * Static holder for the ad unit ids; only init writes them.
     */
    private static abstract class ReleaseAds {
        private static String BANNER_AD_UNIT_ID;
        private static String INTERSTITIAL_AD_UNIT_ID;

        private static void init(Context context) {
            BANNER_AD_UNIT_ID = context.getString(R.string.banner_ad_id);
            INTERSTITIAL_AD_UNIT_ID = context.getString(R.string.interstitial_ad_id);
        }
    }
}
