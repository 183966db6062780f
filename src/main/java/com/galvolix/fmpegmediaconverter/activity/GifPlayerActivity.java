/*
 * Plays a GIF file full screen and offers to share it. playGif passes the file's absolute path,
 * and onCreate checks it before decoding the GIF on a new thread in loadGIF. The decoded drawable
 * is handed to the UI thread, which swaps the progress bar for the image and controls. gifLoaded
 * marks that gifDrawable is ready: onStart and onStop start and stop it, and onDestroy recycles
 * it. If decoding throws, the file is handed to another app for viewing and the activity closes.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galvolix.fmpegmediaconverter.R;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifPlayerActivity extends FMCToolBarActivity {

    private static final String ARG_GIF_FILE = "ARG_GIF_FILE";
    private File gifFile;
    private GifImageView gifImageView;
    private ProgressBar pbLoading;
    private View controls;
    private GifDrawable gifDrawable;
    private boolean gifLoaded =false;


    /**
     * Below Android N this returns a plain file URI. From N on it returns a FileProvider content
     * URI under the authority formed from the package name plus .fileprovider, which requires a
     * provider declared with that authority. A null file gives null.
     */
    private static Uri getUri(Context context, File file) {


        if (file != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return Uri.fromFile(file);
            } else {
                return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
            }
        }
        return null;
    }


    /**
     * Runs on the worker thread started in onCreate, so the decoding constructor does not block
     * the UI; only the view updates are posted back with runOnUiThread.
     */
    private void loadGIF() {
        gifLoaded = false;
        try {
            final GifDrawable drawable = new GifDrawable(gifFile);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the activity was destroyed while decoding, onDestroy ran before
                    // gifDrawable was set, so the new drawable is recycled here instead.
                    if (isDestroyed()) {
                        drawable.recycle();
                        return;
                    }
                    gifDrawable = drawable;
                    gifLoaded = true;
                    pbLoading.setVisibility(View.INVISIBLE);
                    controls.setVisibility(View.VISIBLE);
                    gifImageView.setVisibility(View.VISIBLE);
                    gifImageView.setImageDrawable(gifDrawable);
                    gifDrawable.start();
                }
            });
        } catch (Throwable t) {
            // Any Throwable, errors such as OutOfMemoryError included, sends the file to another
            // app for viewing; if no app accepts it, the activity still finishes.
            Intent intent = getGifPlayIntent();

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            finish();
        }
    }

    public static void playGif(Context context, File gifFile) {

        context.startActivity(new Intent(context, GifPlayerActivity.class)
                .putExtra(ARG_GIF_FILE, gifFile.getAbsolutePath()));
    }

    private void shareGifFile() {

        Intent imageIntent = new Intent();
        imageIntent.setAction(Intent.ACTION_SEND);

        Uri uri = getUri(this, gifFile);
        imageIntent.setType("image/gif");
        imageIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // NEW_DOCUMENT exists only from Lollipop, so older versions use NEW_TASK instead; either
        // way the receiver gets a task of its own.
        imageIntent.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_NEW_TASK);
        imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        if (imageIntent.resolveActivity(getPackageManager()) == null) {
            imageIntent.setType("image/*");
        }

        try {
            startActivity(imageIntent);
        } catch (ActivityNotFoundException e) {

            showToast(getString(R.string.gifp_unable_share_gif));

        }
    }


    private void showToast(String msg) {

        Toast toast = Toast.makeText(GifPlayerActivity.this,
                msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    public Intent getGifPlayIntent() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        Uri uri = getUri(this, gifFile);
        intent.setDataAndType(uri, "image/gif");

        if (intent.resolveActivity(getPackageManager()) == null) {
            intent.setDataAndType(uri, "image/*");

        }

        intent.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_player);
        gifImageView = (GifImageView) findViewById(R.id.iv_gif);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        controls = findViewById(R.id.bottom_controls);
        String filePath = getIntent().getStringExtra(ARG_GIF_FILE);
        // An empty path or a missing file ends the activity with a toast, and the returns keep the
        // rest of onCreate from running without a file.
        if (TextUtils.isEmpty(filePath)) {
            showToast(getString(R.string.gifp_invalid_gif_file));
            finish();
            return;
        }

        if (!new File(filePath).exists()) {
            showToast(getString(R.string.gifp_file_not_exists));
            finish();
            return;
        }


        // Clears the toolbar title, leaving only the up button.
        setTitle(null);


        // Relies on setContentView having installed the layout's toolbar as the support action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        gifFile = new File(filePath);

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareGifFile();
            }
        });

        // The controls stay hidden and the spinner shown until the UI task in loadGIF swaps them.
        controls.setVisibility(View.INVISIBLE);
        pbLoading.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                loadGIF();
            }
        }).start();

    }

    /**
     * Adds no items; the only toolbar action is the up button, which onOptionsItemSelected
     * handles.
     */
    @Override
    public boolean onCreateOpMenu(Menu menu) {
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gifDrawable != null) {
            gifDrawable.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // gifLoaded guards this call because gifDrawable stays null until the UI task runs, and
        // onStart can come before that.
        if (gifLoaded) {
            if (!gifDrawable.isPlaying()) {
                gifDrawable.start();
            }

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the animation while the activity is not visible; onStart resumes it.
        if (gifLoaded) {
            if (gifDrawable.isPlaying()) {
                gifDrawable.stop();
            }

        }

    }
}
