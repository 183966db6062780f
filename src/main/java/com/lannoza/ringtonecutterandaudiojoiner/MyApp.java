/*
 * Sets up the application at startup. It empties the preview temp folder unless the multi-convert
 * service reports that it is running, then initializes mobile ads. getTempDir always names the
 * same .preview_tmp folder under the app's internal files directory.
 */
package com.lannoza.ringtonecutterandaudiojoiner;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.lannoza.ringtonecutterandaudiojoiner.activity.MainActivity;
import com.lannoza.ringtonecutterandaudiojoiner.helper.AdUnitIdFetcher;

import java.io.File;

public class MyApp extends MultiDexApplication {

    public static final Class HOME_ACTIVITY = MainActivity.class;

    public static File getTempDir(Context ctx) {
        return new File(ctx.getFilesDir(), ".preview_tmp");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The clear is skipped while the service reports running, so files in the folder are kept
        // while a conversion is underway.
        if (!MultiConvertService.isRunning()) {
            FileUtils.clearDir(getTempDir(this));
        }
        AdUnitIdFetcher.initMobileAds(this);
    }
}
