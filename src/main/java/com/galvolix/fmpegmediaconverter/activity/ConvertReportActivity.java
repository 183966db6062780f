/*
 * Shows the results of a batch of FFmpeg conversions as a list and lets each output be played or
 * shared. onCreate prepares the RecyclerView, then handleIntent unpacks the FFmpegProcess array
 * and builds the adapter. Only after that does it size the header and decide on the banner, since
 * both depend on the item count. A single result gets a taller header and a medium-rectangle
 * banner; several results get a shorter header and no banner. Back and the done menu item both go
 * through goToMainScreenAndFinish, which reopens a parent screen only when this activity is the
 * root of its task.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.adapter.ResultsAdapter;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.galvolix.fmpegmediaconverter.util.AdHelper;
import com.galvolix.mediapicker.view.widget.recyclerfastscroll.RecyclerFastScrollerUtils;
import com.galvolix.fmpegmediaconverter.util.Utils;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConvertReportActivity extends FMCToolBarActivity {

    private ResultsAdapter adapter;
    private AdView mAdBanner;
    private RecyclerView recyclerView;
    private FrameLayout bannerParent;
    private LinearLayout topHeader;

    /**
     * The processes travel as a Parcelable array under ff_processes, which handleIntent reads
     * back, and the ad unit id under banner_ad_id.
     */
    public static Intent getIntent(Context context, FFmpegProcess[] processes, String bannerAdId) {

        return new Intent(context, ConvertReportActivity.class)
                .putExtra("ff_processes", processes)
                .putExtra("banner_ad_id", bannerAdId);
    }


    /**
     * Picks the header size from the result count. With a null adapter or at most one item it uses
     * ONE (230dp tall); otherwise it uses OTHER (200dp). Both set a 16dp top padding and keep the
     * other three paddings as they are.
     */
    private void adjustTopViewDimens() {

        TopMeasure topMeasure = (adapter != null && adapter.getItemCount() <= 1) ? TopMeasure.ONE
                : TopMeasure.OTHER;

        topHeader.setPadding(topHeader.getPaddingLeft(), RecyclerFastScrollerUtils.convertDpToPx(this, topMeasure.paddingTop_dp),
                topHeader.getPaddingRight(), topHeader.getPaddingBottom());

        // The height is written straight into the existing layout params, so this relies on
        // running from onCreate, before the header is first laid out.
        topHeader.getLayoutParams().height = RecyclerFastScrollerUtils.convertDpToPx(this, topMeasure.height_dp);
    }

    /**
     * Falls back to the app's own launcher activity, with CLEAR_TOP removing any activities above
     * an existing instance of it. If no launch intent resolves, nothing is started.
     */
    private void goToLauncherIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Must run after the adapter is set, because the item count decides the banner. With two or
     * more results any banner is destroyed and its container hidden; with one, the container is
     * shown and initAdBanner builds the ad.
     */
    private void handleAds() {
        if (adapter.getItemCount() > 1) {
            if (mAdBanner != null) {
                mAdBanner.destroy();
            }
            bannerParent.setVisibility(View.GONE);
        } else {
            bannerParent.setVisibility(View.VISIBLE);
            initAdBanner();
        }
    }

    /**
     * An absent or empty array, or one in which no element casts to FFmpegProcess, finishes the
     * activity without building the list. Elements of another Parcelable type are skipped by
     * catching the cast failure.
     */
    private void handleIntent() {

        Parcelable[] parcels = getIntent().getParcelableArrayExtra("ff_processes");

        if (parcels == null || parcels.length == 0)
            finish();
        else {

            List<FFmpegProcess> processes = new ArrayList<>();

            FFmpegProcess ffmpegProcess;

            for (Parcelable parcelable : parcels) {
                try {
                    ffmpegProcess = (FFmpegProcess) parcelable;
                    processes.add(ffmpegProcess);
                    if (ffmpegProcess.status != FFmpegProcess.Status.SUCCESS) {
                    }

                } catch (ClassCastException ignored) {
                }
            }

            if (processes.isEmpty()) {
                finish();
            } else {

                // The play and share callbacks both act on the process's outPath.
                adapter = new ResultsAdapter(processes);

                adapter.setCallback(new ResultsAdapter.FfmpegProcessCalback() {
                    @Override
                    public void onPlay(FFmpegProcess ffmpegProcess) {
                        play(ffmpegProcess.outPath);
                    }

                    @Override
                    public void onShare(FFmpegProcess ffmpegProcess) {

                        share(ffmpegProcess.outPath);
                    }
                });


                recyclerView.setAdapter(adapter);

                // Both calls read adapter.getItemCount(), so they must stay after the adapter is
                // created.
                adjustTopViewDimens();
                handleAds();


            }

        }

    }

    /**
     * While MultiConvertService is running, the ad unit id comes from the service's ARG_BANNER_ID
     * extra. Otherwise, or when that value is empty, it comes from the banner_ad_id intent extra.
     */
    private void initAdBanner() {

        String id = getIntent().getStringExtra("banner_ad_id");

        if (MultiConvertService.isRunning()) {
            id = (String) MultiConvertService.getExtra("ARG_BANNER_ID");
        }

        if (TextUtils.isEmpty(id)) {
            id = getIntent().getStringExtra("banner_ad_id");
        }


        // Without an id or a network connection the banner area is hidden and no AdView is
        // created, so mAdBanner stays null for the lifecycle callbacks.
        if (TextUtils.isEmpty(id) || !Utils.isNetworkAvailable(this)) {
            bannerParent.setVisibility(View.GONE);
        } else {
            mAdBanner = new AdView(this);
            // MEDIUM_RECTANGLE is the 300x250dp ad size.
            mAdBanner.setAdSize(AdSize.MEDIUM_RECTANGLE);
            mAdBanner.setAdUnitId(id);


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            // The ad sits at the bottom centre of the container, which is emptied first so that
            // only this AdView is in it.
            params.gravity = Gravity.CENTER | Gravity.BOTTOM;
            bannerParent.removeAllViews();
            bannerParent.addView(mAdBanner, params);
            bannerParent.setVisibility(View.VISIBLE);


            AdHelper.loadBannerAd(mAdBanner, new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // The failed view is removed and destroyed here. Nulling the field makes
                    // onPause, onResume and onDestroy skip it.
                    if (mAdBanner != null) {
                        bannerParent.removeView(mAdBanner);
                        mAdBanner.destroy();
                    }
                    mAdBanner = null;
                }

                @Override
                public void onAdLoaded() {
                    if (mAdBanner != null) {
                        mAdBanner.setVisibility(View.VISIBLE);
                    }
                }

            });
        }

    }


    /**
     * A file whose MIME type is image/gif opens in GifPlayerActivity. This check comes first, so
     * GIFs never reach the file-type switch. Other files go by FileUtils.getFileType, and any
     * value other than 2 or 3 is handed to another app through Utils.getPlayIntent.
     */
    private void play(String outFile) {

        if ("image/gif".equalsIgnoreCase(FileUtils.getMimeType(new File(outFile)))) {
            GifPlayerActivity.playGif(this, new File(outFile));
        } else {
            int fileType = FileUtils.getFileType(outFile);

            switch (fileType) {
                case 2: // audio
                    MusicPlayer.play(this, outFile, true);
                    break;
                case 3: // video

                    VideoPlayer.play(this, outFile, outFile,true);

                    break;
                default:
                    startActivity(Utils.getPlayIntent(this, outFile));
                    break;
            }

        }
    }


    /**
     * A chooser is shown only when a share intent exists and some activity can handle it;
     * otherwise a short centred toast reports the failure.
     */
    private void share(String outFile) {

        Intent shareIntent = Utils.getShareFileIntent(this, outFile);

        if (shareIntent != null
                &&
                shareIntent.resolveActivity(getPackageManager()) != null) {

            startActivity(Intent.createChooser(shareIntent, getString(R.string.fmc_share_using)));


        } else {

            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.fmc_unable_share), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }


    /**
     * Closes the report, first reopening a parent screen when this activity is the task root, so
     * that leaving does not simply end the task. The parent class comes from the service's
     * ARG_MULTI_PARENT_CLASS extra, then from the intent extra of the same name. If neither gives
     * a class, or starting it throws ActivityNotFoundException, the app's launcher activity is
     * used.
     */
    public void goToMainScreenAndFinish() {

        Class mainClass = (Class) MultiConvertService.getExtra("ARG_MULTI_PARENT_CLASS");

        if (mainClass == null) {
            try {
                // A Serializable extra that is not a Class is treated as absent.
                mainClass = (Class) getIntent().getSerializableExtra("ARG_MULTI_PARENT_CLASS");
            } catch (ClassCastException ignored) {
                mainClass = null;
            }
        }

        // When other activities sit below this one, finishing alone returns to them, so no screen
        // is started.
        if (isTaskRoot()) {

            if (mainClass != null) {
                try {
                    Intent intent = new Intent(this, mainClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    goToLauncherIntent();
                }
            } else {
                goToLauncherIntent();
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the done menu item instead of a plain finish.
        goToMainScreenAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_results);

        setTitle(getString(R.string.fmc_multi_done));

        bannerParent = (FrameLayout) findViewById(R.id.banner_parent);
        topHeader = (LinearLayout) findViewById(R.id.top_header);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Tells RecyclerView that changes to the adapter's content do not change the
        // RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                mLayoutManager.getOrientation());
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fmc_list_divider);

        // The tint and custom divider apply only if the drawable loads; otherwise the decoration
        // keeps its default divider.
        if (drawable != null) {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.fmc_report_list_divider_color));
            dividerItemDecoration.setDrawable(drawable);
        }


        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setLayoutManager(mLayoutManager);

        // The layout manager and divider are attached before handleIntent sets the adapter.
        handleIntent();

    }


    /**
     * Supplies the done item that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOpMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.fmc_multi_results_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner only if one is still held.
        if (mAdBanner != null) {
            mAdBanner.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.done) {
            goToMainScreenAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the banner while the activity is not in the foreground; onResume restarts it.
        if (mAdBanner != null) {
            mAdBanner.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdBanner != null) {
            mAdBanner.resume();
        }

    }

    /**
     * Header dimensions in dp for each result count, which adjustTopViewDimens converts to pixels.
     */
    enum TopMeasure {
        ONE(230, 16),
        OTHER(200, 16);

        int height_dp, paddingTop_dp;

        TopMeasure(int h, int pt) {

            height_dp = h;
            paddingTop_dp = pt;

        }

    }

}
