/*
 * Loads a banner with a default request and keeps the view hidden until an ad loads. A listener
 * passed in replaces the default one that reveals the view, so that caller must show the view
 * itself. Any exception is swallowed, and the view stays hidden.
 */
package com.galvolix.mediapicker.util;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public abstract class AdHelper {

    public static AdRequest getAdRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        return adRequest;
    }

    public static void loadBannerAd(AdView adView, AdListener listener) {
        try {
            adView.setVisibility(View.GONE);
            if (listener == null) {
                listener = new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                };
            }
            adView.setAdListener(listener);
            adView.loadAd(getAdRequest());
        } catch (Exception e) {
            //Avoid crash by banner ads
        }
    }
}
