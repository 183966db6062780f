package com.galvolix.audiocutter.activity;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The cutter screen. (Skeleton: the cutter issue writes it.)
 */
public class AudioTrimActivity extends AppCompatActivity {

    public static Intent getStartIntent(Context context, String path, String bannerAdUnitId, boolean flag) {
        return new Intent(context, AudioTrimActivity.class);
    }

    public static Intent getStartIntent(Context context, String path, String saveDir, int startMs, int endMs, boolean flag) {
        return new Intent(context, AudioTrimActivity.class);
    }
}
