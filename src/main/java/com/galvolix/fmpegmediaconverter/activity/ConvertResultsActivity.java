/*
 * Shows the outcome of one or more conversion processes passed in the launch intent and lets the
 * user play or share each output. onCreate sets up the list, then loadResults unpacks and tallies
 * the processes. It shows either a single-result panel or a list with a summary line, and then
 * posts loadBanner. adView is created lazily by loadBanner, so every lifecycle hook checks it for
 * null before use.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.galvolix.musicplayerdialog.MusicPlayerDialog;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import lib.common.util.files.FileUtils;
import lib.media.converter.R;
import lib.media.converter.adapter.ResultsAdapter;
import lib.media.converter.analytics.Analytics;
import lib.media.converter.model.ConvertProcess;
import lib.media.converter.util.AdHelper;
import lib.media.converter.util.MediaUtils;
import lib.media.converter.util.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class ConvertResultsActivity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Stays null when there is no ad id, when MediaUtils.shouldShowAds returns false, or after a
     * failed load; onPause, onResume and onDestroy depend on that.
     */
    private AdView adView;

    /**
     * The extra keys used here must match the ones read back in loadResults and loadBanner.
     */
    public static Intent createIntent(Context con, ConvertProcess[] processes, String adId) {
        return new Intent(con, ConvertResultsActivity.class)
                .putExtra("ff_processes", processes)
                .putExtra("banner_ad_id", adId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_results);
        setToolbarTitle(getString(R.string.fmc_multi_done));
        recyclerView = findViewById(R.id.recycler_view);
        // Only the multi-result branch attaches an adapter to this list.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        loadResults();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adView!=null) adView.destroy();
    }

    @Override
    public boolean createMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fmc_multi_results_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.done) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    private void loadResults() {
        // A missing extra gives null; like an empty array, it closes the screen before any banner
        // is posted.
        Parcelable[] processes = getIntent().getParcelableArrayExtra("ff_processes");
        if(processes == null || processes.length == 0) {
            finish();
            return;
        }

        List<ConvertProcess> list = new ArrayList<>();
        int success = 0, cancel = 0, fail = 0;
        // Any status other than SUCCESS or CANCEL, including null, counts as a failure. Entries
        // that fail the cast are dropped by the empty catch and are neither listed nor counted.
        for(Parcelable p : processes) {
            try {
                ConvertProcess process = (ConvertProcess) p;
                list.add(process);
                if(process.status == ConvertProcess.Status.SUCCESS)
                    success++;
                else if(process.status == ConvertProcess.Status.CANCEL)
                    cancel++;
                else
                    fail++;
            } catch (ClassCastException e) {
            }
        }
        // Reached when every entry failed the cast.
        if(list.isEmpty()) {
            finish();
            return;
        }

        // One result gets its own panel instead of the list; INVISIBLE, unlike GONE, keeps the
        // hidden panel's layout space.
        if(list.size() == 1) {
            findViewById(R.id.single_process_content).setVisibility(View.VISIBLE);
            findViewById(R.id.multi_process_content).setVisibility(View.INVISIBLE);
            final ConvertProcess process = list.get(0);
            if(process.status == ConvertProcess.Status.SUCCESS) {
                findViewById(R.id.single_success_options).setVisibility(View.VISIBLE);
                findViewById(R.id.single_btn_close).setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.single_process_title)).setText(R.string.fmc_single_process_result_process_completed);
                findViewById(R.id.single_btn_play).setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClicked(View v) {
                        openFile(process.outputPath);
                    }
                });
                findViewById(R.id.single_btn_share).setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClicked(View v) {
                        shareFile(process.outputPath);
                    }
                });
            } else {
                // Canceled and failed runs get only a close button, and the title tells the two
                // apart.
                findViewById(R.id.single_success_options).setVisibility(View.INVISIBLE);
                findViewById(R.id.single_btn_close).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.single_process_title)).setText(process.status == ConvertProcess.Status.CANCEL ? R.string.fmc_single_process_result_process_canceled : R.string.fmc_single_process_result_process_failed);
                findViewById(R.id.single_btn_close).setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClicked(View v) {
                        finish();
                    }
                });
            }
        } else {
            findViewById(R.id.single_process_content).setVisibility(View.INVISIBLE);
            findViewById(R.id.multi_process_content).setVisibility(View.VISIBLE);
            // Every process is passed to the adapter, whatever its status.
            ResultsAdapter adapter = new ResultsAdapter(list);
            adapter.setListener(new ResultsAdapter.OnItemActionListener() {
                @Override
                public void onShare(ConvertProcess process) {
                    shareFile(process.outputPath);
                }

                @Override
                public void onPlay(ConvertProcess process) {
                    openFile(process.outputPath);
                }
            });
            recyclerView.setAdapter(adapter);
            // Adds only the nonzero counts, each followed by a space, then trims the last space.
            // For example, 3 successes, 0 cancels and 1 failure give the success phrase for 3
            // followed by the failure phrase for 1.
            StringBuilder result = new StringBuilder();
            if(success>0) result.append(getResources().getQuantityString(R.plurals.fmc_results_success, success, success)).append(" ");
            if(cancel>0) result.append(getResources().getQuantityString(R.plurals.fmc_results_cancel, cancel, cancel)).append(" ");
            if(fail>0) result.append(getResources().getQuantityString(R.plurals.fmc_results_fail, fail, fail));
            ((TextView)findViewById(R.id.report)).setText(result.toString().trim());
        }

        // Posted to this thread's looper, so the banner is built only after onCreate returns; the
        // early finish paths return before this line and never load an ad.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(adView!=null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView!=null) adView.resume();
    }

    private void loadBanner() {
        // The intent's id is the default. While MultiConvertService is active, its stored id
        // replaces it, and an empty replacement falls back to the intent's id again. So an active
        // service with no stored id still uses the intent's id.
        String adId = getIntent().getStringExtra("banner_ad_id");
        if (MultiConvertService.isActive())
            adId = (String) MultiConvertService.getExtra("banner_ad_id");
        if(TextUtils.isEmpty(adId))
            adId = getIntent().getStringExtra("banner_ad_id");
        if(!TextUtils.isEmpty(adId)) {
            if (MediaUtils.shouldShowAds(this)) {
                adView = new AdView(this);
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                adView.setAdUnitId(adId);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                FrameLayout parent = findViewById(R.id.banner_parent);
                // Clearing the container first keeps a repeated call from stacking a second ad
                // view.
                parent.removeAllViews();
                parent.addView(adView, params);
                AdHelper.loadAd(adView, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Dropping the reference makes the lifecycle hooks skip this view from now
                        // on.
                        adView = null;
                    }

                    @Override
                    public void onAdLoaded() {
                        if (adView != null)
                            adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    private void shareFile(String path ) {
        Intent intent = MediaUtils.getShareIntent(this, path);
        // getShareIntent may return null, and a non-null intent may have no handler; both cases
        // show a centered toast instead of the chooser.
        if(intent==null || intent.resolveActivity(getPackageManager()) == null)  { //No application found to share
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.fmc_unable_share), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else
            startActivity(Intent.createChooser(intent, getString(R.string.fmc_share_using)));
    }

    private void openFile(String path ) {
        Analytics.log("MimeType", FileUtils.getMimeType(path));

        int type = FileUtils.getMediaType(path);

        // type 2 opens in the music player dialog, type 3 in the video player
        if (type == 2) {
            MusicPlayerDialog.show(this, path);
        } else if (type == 3) {
            VideoPlayer.play(this, path, path);
        } else {
            // Every other media type goes to the system through the intent from
            // MediaUtils.getOpenIntent.
            startActivity(MediaUtils.getOpenIntent(this, path));
        }
    }
}
