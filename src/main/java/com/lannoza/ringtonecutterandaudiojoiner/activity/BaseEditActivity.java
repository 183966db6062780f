/*
 * Base for edit screens: convert launches the shared converter screen with the app's home
 * activity, notification icon and ad unit ids, then closes the calling screen.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.lannoza.ringtonecutterandaudiojoiner.MyApp;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.helper.AdUnitIdFetcher;

public abstract class BaseEditActivity extends ToolBarActivity {

  protected void convert(MultiConvertActivity.ProcessBuilder builder) {
    startActivity(MultiConvertActivity.getStartIntent(this, MyApp.HOME_ACTIVITY,
        R.drawable.ic_notification, AdUnitIdFetcher.getBannerAdUnitId(),
        AdUnitIdFetcher.getInterstitialAdUnitId(),
        builder));
    finish();
  }
}
