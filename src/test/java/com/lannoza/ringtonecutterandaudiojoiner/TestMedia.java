package com.lannoza.ringtonecutterandaudiojoiner;

import android.content.Context;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * What the device gives the app and a test needs made: the ffmpeg executable (stubs/libffmpeg.so
 * stands in) and short media files made with it.
 */
public final class TestMedia {
    public static final File FFMPEG_DIR = new File("stubs").getAbsoluteFile();

    private TestMedia() {
    }

    /** Points the app's native library folder at the ffmpeg stand-in, as the installer would. */
    public static void useStubFfmpeg(Context context) {
        context.getApplicationInfo().nativeLibraryDir = FFMPEG_DIR.getPath();
    }

    /**
     * A device's FileProvider reads its roots once per process, but each test has storage folders
     * of its own: a test that shares a file has them read anew.
     */
    public static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A sine tone of the given length, rate and channel count; the extension picks the codec. */
    public static File tone(File dir, String name, double seconds, int rate, int channels) {
        return make(new File(dir, name), "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=" + rate + ":duration=" + seconds, "-ac", "" + channels);
    }

    /** Runs the ffmpeg stand-in with these arguments, writing the file given first. */
    public static File make(File out, String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(FFMPEG_DIR, "libffmpeg.so").getPath());
        cmd.add("-y");
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        try {
            out.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0 || !out.exists()) throw new IllegalStateException("ffmpeg failed: " + cmd);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
