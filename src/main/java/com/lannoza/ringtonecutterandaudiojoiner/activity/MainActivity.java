/*
 * Shows the home menu with six tool buttons that share one click listener, and the listener maps
 * each button id to the intent that opens its screen. The cut, amplify, convert and effects tools
 * open the media picker, which then forwards to the matching editing activity, while join and mix
 * both open JoinActivity. A banner ad loads only when the network is available. The ad view
 * follows the activity's pause, resume and destroy.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.mediapicker.view.widget.recyclerfastscroll.RecyclerFastScrollerUtils;
import com.galvolix.fmpegmediaconverter.util.Utils;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.helper.AdUnitIdFetcher;

public class MainActivity extends ToolBarActivity {
    @BindView(R.id.adView)
    AdView mAdView;

    @BindView(R.id.banner_container)
    FrameLayout mBannerContainer;

    /**
     * A single listener serves all six buttons and picks the target from view.getId().
     */
    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Context ctx = MainActivity.this;

            Intent intent = null;
            switch (view.getId()) {
                case R.id.btn_cut:
                    // The picker opens with a selection count of 1, the audio placeholder icon,
                    // the activity to forward to and the banner ad unit id.
                    intent = MediaPickActivity.getMediaPickIntent(ctx, 1, R.drawable.ic_audio_placeholder, AfterCutActivity.class, null, false, AdUnitIdFetcher.getBannerAdUnitId());
                    break;
                case R.id.btn_join:
                    // Join and mix open the same activity and differ only in the int passed to
                    // getLaunchIntent.
                    intent = JoinActivity.getLaunchIntent(ctx, 1);
                    break;
                case R.id.btn_mix:
                    intent = JoinActivity.getLaunchIntent(ctx, 2);
                    break;
                case R.id.btn_amplify:
                    intent = MediaPickActivity.getMediaPickIntent(ctx, 1, R.drawable.ic_audio_placeholder, AmplifyActivity.class, null, false, AdUnitIdFetcher.getBannerAdUnitId());
                    break;
                case R.id.btn_convert:
                    // Convert is the only picker call that passes true for the sixth argument. The
                    // other three pass false.
                    intent = MediaPickActivity.getMediaPickIntent(ctx, 1, R.drawable.ic_audio_placeholder, ConvertActivity.class, null, true, AdUnitIdFetcher.getBannerAdUnitId());
                    break;
                case R.id.btn_effects:
                    intent = MediaPickActivity.getMediaPickIntent(ctx, 1, R.drawable.ic_audio_placeholder, EffectsActivity.class, null, false, AdUnitIdFetcher.getBannerAdUnitId());
                    break;
                default:
                    // Unknown ids return here, so startActivity is never reached with a null
                    // intent.
                    return;
            }

            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // All six buttons are wired after ButterKnife.bind, so the bound ad views already exist
        // when loadBanner runs.
        findViewById(R.id.btn_cut).setOnClickListener(mOnItemClickListener);
        findViewById(R.id.btn_join).setOnClickListener(mOnItemClickListener);
        findViewById(R.id.btn_mix).setOnClickListener(mOnItemClickListener);
        findViewById(R.id.btn_amplify).setOnClickListener(mOnItemClickListener);
        findViewById(R.id.btn_convert).setOnClickListener(mOnItemClickListener);
        findViewById(R.id.btn_effects).setOnClickListener(mOnItemClickListener);
        loadBanner();
    }

    private void loadBanner() {
        if (!Utils.isNetworkAvailable(this)) {
            // Without network, the container is hidden but keeps a 230dp minimum height, and the
            // background view shows in its place.
            mBannerContainer.setVisibility(View.INVISIBLE);
            findViewById(R.id.background).setVisibility(View.VISIBLE);
            mBannerContainer.setMinimumHeight(RecyclerFastScrollerUtils.convertDpToPx(this, 230));
            return;
        }

        mBannerContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.background).setVisibility(View.INVISIBLE);
        // With network, the container is shown at a 250dp minimum height, the background is hidden
        // and an ad request is made.
        mBannerContainer.setMinimumHeight(RecyclerFastScrollerUtils.convertDpToPx(this, 250));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOpMenu(Menu menu) {
        // Inflates the menu that holds the privacy policy item.
        getMenuInflater().inflate(R.menu.privacy_policy_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The policy item opens the privacy policy page through the helper's openUrl, and all
        // other items go to the superclass.
        if (item.getItemId() == R.id.policy) {
            com.lannoza.ringtonecutterandaudiojoiner.helper.Utils.openUrl(
                    MainActivity.this,
                    "http://www.policyhost.example/privacy-policy.html");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad view is destroyed with the activity, and it is also paused and resumed in step
        // with it below.
        mAdView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
    }
}
