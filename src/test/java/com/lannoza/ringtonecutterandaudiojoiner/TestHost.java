package com.lannoza.ringtonecutterandaudiojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.galvolix.fmpegmediaconverter.activity.ConvertReportActivity;
import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.service.MultiConvertService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a device for the app's screens: ffmpeg, MediaStore, storage and the
 * permission grant, the start of the conversion service, and waiting for background work.
 */
public final class TestHost {
    private TestHost() {
    }

    /** A device with ffmpeg, a MediaStore, a primary volume and storage permission granted. */
    public static void setUp(Application app) {
        TestMedia.useStubFfmpeg(app);
        TestMedia.forgetFileProviderRoots();
        MediaStoreStandIn.install();
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        shadowOf(app).grantPermissions(PermissionsRequestActivity.PERMISSION_STORAGE_GROUP);
    }

    /** Runs the main looper, with its clock, until done holds; fails after a minute. */
    public static void waitFor(BooleanSupplier done) {
        waitFor(60000, done);
    }

    /** Runs the main looper, with its clock, until done holds; fails after timeoutMs. */
    public static void waitFor(long timeoutMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the conversion the screen just started: opens MultiConvertActivity with its intent,
     * starts the service as the host would, and waits for the report. Returns the report's jobs.
     */
    public static FFmpegProcess[] runConversion(Activity screen) {
        Application app = screen.getApplication();
        Intent convert = shadowOf(screen).getNextStartedActivity();
        assertEquals(MultiConvertActivity.class.getName(), convert.getComponent().getClassName());
        MultiConvertActivity progress = Robolectric.buildActivity(MultiConvertActivity.class, convert).setup().get();
        Robolectric.buildService(MultiConvertService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(progress::isFinishing);
        Intent report = shadowOf(progress).getNextStartedActivity();
        assertEquals(ConvertReportActivity.class.getName(), report.getComponent().getClassName());
        Parcelable[] jobs = report.getParcelableArrayExtra("ff_processes");
        return Arrays.copyOf(jobs, jobs.length, FFmpegProcess[].class);
    }
}
