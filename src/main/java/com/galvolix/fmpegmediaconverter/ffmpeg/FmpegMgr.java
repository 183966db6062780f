/*
 * Finds a bundled ffmpeg shared-library executable, marks it executable, stores its path in shared
 * preferences, and runs argument lists against it as a child process. getInstance builds the
 * singleton, whose constructor resolves the binary through getFFmpegSOFile and
 * installBinaryIfRequired. runFmpegCommand puts the stored path first and ensures "-y" is present,
 * then execProcess starts the process, hands each stderr line to a ShellCallback through a
 * ShellObserver thread, waits for exit and joins that thread before calling processComplete.
 * getInfo runs only "-i <path>" and lets InfoParser fill a ClipItem from the stream details ffmpeg
 * prints.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.galvolix.fmpegmediaconverter.ffmpeg.archextractor.NativeLoader;
import com.galvolix.fmpegmediaconverter.logger.FMCLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FmpegMgr {
    /**
     * Prefixes are tried in this order against the reported ABI. "arm64" also matches "arm64-v8a"
     * by prefix.
     */
    private static final List ABI = Arrays.asList("armeabi-v7a", "arm64");
    /**
     * Replaced by getInstance whenever the stored binary path is empty or the file it names is
     * gone.
     */
    private static FmpegMgr sInstance = null;

    private String mFfmpegBin;
    private Context context;
    private SharedPreferences mPref;

    /**
     * The application context is kept rather than the caller's. The preferences file is named
     * after the package, and the binary lookup runs once per instance.
     */
    private FmpegMgr(Context ctx) {
        context = ctx.getApplicationContext();
        mPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        installBinaries(context);
    }

    /**
     * Passes straight through to execProcess. It blocks the calling thread until the process and
     * its output reader are done.
     */
    private int execFFMPEG(List ffmpegCmds, final ShellCallback sc) {

        return execProcess(ffmpegCmds, sc);
    }

    /**
     * Returns the process exit code. It throws IllegalArgumentException on a null or empty list,
     * and an IOException from starting the process escapes unchecked.
     */
    private int execProcess(List cmds, ShellCallback sc) {
        if (cmds == null || cmds.isEmpty()) {
            throw new IllegalArgumentException("cmds list is empty");
        }

        // Stays 1 if waitFor is interrupted, so an interrupted run reports failure.
        int exitValue = 1;
        String[] myCmds = new String[cmds.size()];
        StringBuilder cmdBuilder = new StringBuilder();
        for (int i = 0; i < cmds.size(); i++) {
            // Each element is rendered with %s, so non-String entries become their toString() and
            // a null entry becomes the text "null".
            myCmds[i] = String.format(Locale.US, "%s", cmds.get(i));
            cmdBuilder.append(myCmds[i]).append(' ');
        }

        // The upper-cased command line, plus "*", is only stored in the observer's shell field.
        String key = cmdBuilder.toString().toUpperCase(Locale.ENGLISH);

        ProcessBuilder pb = new ProcessBuilder(myCmds);
        // The full command line reaches shellOut before any process output does.
        if (sc != null)
            sc.shellOut(cmdBuilder.toString());

        Process process = null;
        try {
            process = pb.start();
            if (sc != null)
                sc.onStartProcess(process);

            // Only the error stream is read, because that is where ffmpeg prints its log and
            // stream details.
            Thread observer = new ShellObserver(key + "*", process.getErrorStream(), sc);
            observer.start();

            try {
                FMCLogger.i("Shell::", "Wait for Process");
                exitValue = process.waitFor();
                FMCLogger.i("Shell::", "Process finished");
            } catch (InterruptedException ie) {
                // On interrupt, the reader is interrupted and the process is killed. The thread's
                // interrupt flag is then restored so callers can still see it, and exitValue stays
                // 1.
                try {
                    observer.interrupt();
                } catch (Throwable t) {

                }
                process.destroy();
                Thread.currentThread().interrupt();

                FMCLogger.i("Shell::", "Processed Interrupted: " + ie.getMessage());
            }

            try {
                long start = System.currentTimeMillis();
                FMCLogger.i("Shell::", "Wait for shellObserver: " + start);

                // Waits for the remaining output, so every line reaches the callback before
                // processComplete.
                observer.join();

                FMCLogger.i("Shell::", "shellObserver is Dead: " + System.currentTimeMillis() + ":" + (System.currentTimeMillis() - start));
            } catch (InterruptedException ie) {
                FMCLogger.i("Shell::", "Failed Wait for shellObserver");
            }

            FMCLogger.i("Shell::", "Result code: " + exitValue);
            // processComplete runs after the observer has finished, or after the join was
            // interrupted.
            if (sc != null)
                sc.processComplete(exitValue);
        } catch (IOException e) {
            // An IOException from pb.start(), such as for a missing binary, is rethrown unchanged
            // without a throws clause.
            throw sneakyThrow(e);
        }

        return exitValue;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception object is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Returns "arm64" or "armeabi-v7a", defaulting to armeabi-v7a. For example, NativeLoader
     * reporting "arm64-v8a" matches the "arm64" prefix but is not exactly "arm64", so it returns
     * "arm64" without the API check. An exact "arm64" drops to armeabi-v7a below API 21.
     */
    private static String getCpuArch() {
        String processor = NativeLoader.getCPUABI();
        if (processor == null) processor = "";
        for (Object a : ABI) {
            String arch = (String) a;
            if (processor.trim().startsWith(arch)) {
                if ("arm64".equals(processor)) {
                    return hasLollipop() ? "arm64" : "armeabi-v7a";
                }
                return arch;
            }
        }

        // Reached only when the NativeLoader value matched no prefix. Any non-ARM value, such as
        // "x86", still ends in armeabi-v7a.
        String cpuAbi = Build.CPU_ABI;
        if (cpuAbi != null) {
            if (cpuAbi.toLowerCase().equals("arm64-v8a"))
                return hasLollipop() ? "arm64" : "armeabi-v7a";
            if (cpuAbi.toLowerCase().contains("armeabi")) {
                return "armeabi-v7a";
            }
        }

        return "armeabi-v7a";
    }

    /**
     * Returns the first existing file found among nativeLibraryDir, the arm64 and arm subfolders
     * of the reflected nativeLibraryRootDir, dataDir/lib, and the lib folder beside filesDir. On
     * API 23 and later it finally returns a path inside the APK without an existence check.
     * Otherwise it returns null.
     */
    public static File getFFmpegSOFile(Context context) {
        Context ctx = context.getApplicationContext();
        ApplicationInfo ai = ctx.getApplicationInfo();
        String ffmpegso = "libffmpeg.so";

        String nativepath = ai.nativeLibraryDir;
        String databasepath = ai.dataDir;
        String sourcepath = ai.sourceDir;
        if (!TextUtils.isEmpty(nativepath)) {
            File file = new File(nativepath, ffmpegso);
            if (file.exists()) return file;
        }

        try {
            // getField finds only public fields. Any of the three caught exceptions just moves the
            // search on to the next location.
            Field field = ApplicationInfo.class.getField("nativeLibraryRootDir");
            String rootpath = (String) field.get(ai);
            File oldNativepath = new File(rootpath, "arm64");
            File armnativepath = new File(rootpath, "arm");
            File file = new File(oldNativepath, ffmpegso);
            if (file.exists()) return file;
            file = new File(armnativepath, ffmpegso);
            if (file.exists()) return file;
        } catch (IllegalAccessException ex) {
        } catch (NoSuchFieldException ex) {
        } catch (NullPointerException ex) {
        }

        if (!TextUtils.isEmpty(databasepath)) {
            File file = new File(databasepath, "lib/" + ffmpegso);
            if (file.exists()) return file;
        }

        File dir = ctx.getFilesDir();
        if (dir != null) {
            File parentDir = dir.getParentFile();
            if (parentDir != null) {
                File file = new File(parentDir, "lib/" + ffmpegso);
                if (file.exists()) return file;
            }
        }

        boolean hasMarshmallow = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        if (hasMarshmallow && !TextUtils.isEmpty(sourcepath)) {
            String apkPath = sourcepath;
            if (apkPath.endsWith("/")) {
                apkPath = apkPath.substring(0, apkPath.length() - 1);
            }

            // The "!" joins the APK path with an entry inside it. For example,
            // "/data/app/x/base.apk/" becomes "/data/app/x/base.apk!/lib/arm64-v8a/libffmpeg.so".
            final String dependencyDir = apkPath + "!";
            String arch = getCpuArch();
            // Maps the internal "arm64" label back to the ABI folder name "arm64-v8a".
            String abiDir = "armeabi-v7a".equals(arch) ? "armeabi-v7a" : "arm64-v8a";
            File file = new File(dependencyDir, "lib/" + abiDir + "/" + ffmpegso);
            return file;
        }
        return null;
    }

    /**
     * A rebuild reruns the lookup, the chmod and the preference write.
     */
    public static FmpegMgr getInstance(Context context) {
        if (sInstance == null || TextUtils.isEmpty(sInstance.getBinaryPath())
                || !new File(sInstance.getBinaryPath()).exists())
            sInstance = new FmpegMgr(context);
        return sInstance;
    }

    /**
     * 21 is the Lollipop API level.
     */
    private static boolean hasLollipop() {
        final int currentSdk = Build.VERSION.SDK_INT;
        return currentSdk >= 21;
    }

    private void installBinaries(Context ctx) {
        mFfmpegBin = installBinaryIfRequired(ctx);
    }

    /**
     * Falls back to the cached preference path only when the lookup fails and that path ends in
     * libffmpeg.so. Otherwise it returns null, leaving mFfmpegBin null.
     */
    private String installBinaryIfRequired(Context context) {
        final SharedPreferences.Editor editor = mPref.edit();
        String cachedBinPath = mPref.getString("NATIVE_PATH", "");
        File binFile = getFFmpegSOFile(context);
        if (binFile == null)
            if (cachedBinPath.endsWith("libffmpeg.so")) {
                binFile = new File(cachedBinPath);
            } else
                return null;
        final String binPath = binFile.getAbsolutePath();
        try {
            // 555 gives read and execute to everyone and write to no one. The exit status and any
            // exceptions are ignored.
            Runtime.getRuntime().exec("chmod 555 " + binFile.toString()).waitFor();
        } catch (InterruptedException e) {
        } catch (IOException e) {
        }
        // runFmpegCommand reads this key, not mFfmpegBin. commit() writes synchronously before the
        // constructor finishes.
        editor.putString("NATIVE_PATH", binPath).commit();
        return binPath;
    }

    public String getBinaryPath() {
        return mFfmpegBin;
    }

    /**
     * Implementing OnLineListener makes the StreamGobbler constructor register this object as its
     * own listener. Each stderr line is then forwarded to the callback.
     */
    private class ShellObserver extends StreamGobbler implements StreamGobbler.OnLineListener {
        private ShellCallback callback;

        ShellObserver(String name, InputStream is, ShellCallback sc) {
            super(name, is);
            this.callback = sc;
        }

        @Override
        public void onLine(String line) {
            if (callback != null)
                callback.shellOut(line);
        }
    }

    /**
     * Passes no output file, so ffmpeg only prints the input's details. The call blocks, ignores
     * the exit code, and returns the same ClipItem, filled in by InfoParser.
     */
    public ClipItem getInfo(ClipItem mMedia) {
        Command.Builder builder = new Command.Builder();

        builder.addCommand("-i", new File(mMedia.path).getAbsolutePath());
        InfoParser parser = new InfoParser(mMedia);
        runFmpegCommand(builder.build(), parser);
        return mMedia;
    }

    /**
     * Changes the command's own list in place. For example, ["-i","a.mp4","b.mp3"] with stored
     * path "/x/libffmpeg.so" becomes ["/x/libffmpeg.so","-y","-i","a.mp4","b.mp3"]. Returns -1
     * when no path is stored, after any leading "./ffmpeg" has already been removed.
     */
    public int runFmpegCommand(Command command, ShellCallback sc) {
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }
        List cmds = command.getCommand();
        if (cmds == null || cmds.isEmpty()) {
            throw new IllegalArgumentException("commandChain is null");
        }

        String appPrivatePath = mPref.getString("NATIVE_PATH", "");
        if (((String) cmds.get(0)).equals("./ffmpeg")) {
            cmds.remove(0);
        }
        if (TextUtils.isEmpty(appPrivatePath))
            return -1;

        if (!appPrivatePath.equals(cmds.get(0))) {
            cmds.add(0, appPrivatePath);
        }

        // The whole list is searched, so a "-y" added by startCommand anywhere in the list is not
        // duplicated.
        if (!cmds.contains("-y"))
            cmds.add(1, "-y");

        return execFFMPEG(cmds, sc);
    }

    /**
     * Receives each stderr line lowercased. The first matching marker picks the duration, video or
     * audio branch, and rotation is checked on every line.
     */
    private class InfoParser extends ShellCallback {
        private int retValue;
        private ClipItem mMedia;

        public InfoParser(ClipItem mMedia) {
            this.mMedia = mMedia;
        }

        /**
         * For example, "stream #0:1: audio: aac (lc), 44100 hz, stereo, fltp, 128 kb/s" gives
         * "aac,44100 hz,stereo,128 kb/s". Any text without "stereo" counts as mono. A value that
         * is not found appears as the text "null".
         */
        private String getAudioDetails(String infoStr) {
            if (TextUtils.isEmpty(infoStr)) {
                return null;
            }

            int audioIndex = "audio:".length();
            if (!infoStr.contains("audio:") || infoStr.length() < (audioIndex)) {
                return null;
            }
            infoStr = infoStr.trim();
            infoStr = infoStr.substring(infoStr.indexOf("audio:") + audioIndex).trim();

            String audioCodec = infoStr.split(",")[0].trim();
            audioCodec = audioCodec.split(" ")[0].trim();

            String AUDIO_FREQ_PATTERN = "([ ]*[\\d.]*[ ]*)(hz)";
            Pattern patternFreq = Pattern.compile(AUDIO_FREQ_PATTERN, Pattern.MULTILINE);
            Matcher matcherFreq = patternFreq.matcher(infoStr);
            String audioFreq = null;
            if (matcherFreq.find()) {
                audioFreq = matcherFreq.group(0).trim();
            }

            String audioMode = null;
            if (infoStr.toLowerCase().contains("stereo")) {
                audioMode = "stereo";
            } else {
                audioMode = "mono";
            }

            String AUDIO_BITRATE_PATTERN = "([ ]*[\\d.]*[ ]*)(kb\\/s)";
            Pattern patternBitrate = Pattern.compile(AUDIO_BITRATE_PATTERN, Pattern.MULTILINE);
            Matcher matcherBitrate = patternBitrate.matcher(infoStr);
            String audioBitrate = null;
            if (matcherBitrate.find()) {
                audioBitrate = matcherBitrate.group(0).toLowerCase().trim();
            }

            infoStr = audioCodec + "," + audioFreq + "," + audioMode + "," + audioBitrate;
            return infoStr;
        }

        /**
         * For example, "00:01:02.50" gives (0 + 60 + 2.5) × 1000 = 62500. Fewer than three parts,
         * such as "" or "n/a", or an unparsable part, gives -1.
         */
        private double getTimeInMillFromPattern(String hhmmssms) {
            if (hhmmssms == null) hhmmssms = "";
            String values[] = (hhmmssms).split(":");
            if (values.length < 3) {
                return -1d;
            }

            try {
                double h = Double.parseDouble(values[0]) * 60d * 60d;
                double m = Double.parseDouble(values[1]) * 60d;
                double s = Double.parseDouble(values[2]);

                return (h + m + s) * 1000d;
            } catch (NumberFormatException ne) {
                return -1d;
            }
        }

        /**
         * For example, "video: h264 (high), yuv420p, 1920x1080 [sar 1:1], 2500 kb/s, 29.97 fps"
         * gives "h264,1920x1080,2500 kb/s,29.97 fps". The size pattern needs at least two
         * characters on each side of the x, with neither side starting with 0, so "0x1b" is not
         * taken.
         */
        private String getVideoDetails(String infoStr) {
            if (TextUtils.isEmpty(infoStr)) {
                return null;
            }

            int videoIndex = "video:".length();
            if (!infoStr.contains("video:") || infoStr.length() < (videoIndex)) {
                return null;
            }

            infoStr = infoStr.substring(infoStr.indexOf("video:") + videoIndex);
            infoStr = infoStr.trim();
            String videoCodec = infoStr.split(",")[0].trim();
            videoCodec = videoCodec.split(" ")[0].trim();

            String VIDEO_SIZE_PATTERN = "(\\b[^0]\\d+x[^0]\\d+\\b)";
            Pattern patternSize = Pattern.compile(VIDEO_SIZE_PATTERN, Pattern.MULTILINE);
            Matcher matcherSize = patternSize.matcher(infoStr);
            String videoSize = null;
            if (matcherSize.find()) {
                videoSize = matcherSize.group(0).trim();
            }

            String VIDEO_BITRATE_PATTERN = "[ ]*[\\d.]*[ ]*(kb\\/s)";
            Pattern patternBitrate = Pattern.compile(VIDEO_BITRATE_PATTERN, Pattern.MULTILINE);
            Matcher matcherBitrate = patternBitrate.matcher(infoStr);
            String videoBitrate = null;
            if (matcherBitrate.find()) {
                videoBitrate = matcherBitrate.group(0).toLowerCase().trim();
            }

            String VIDEO_FRAMERATE_PATTERN = "([ ]*[\\d.]*[ ]*)(fps)";
            Pattern patternFrameRate = Pattern.compile(VIDEO_FRAMERATE_PATTERN, Pattern.MULTILINE);
            Matcher matcherFramerate = patternFrameRate.matcher(infoStr);
            String framerate = null;
            if (matcherFramerate.find()) {
                framerate = matcherFramerate.group(0).toLowerCase().trim();
            }

            infoStr = videoCodec + "," + videoSize + "," + videoBitrate + "," + framerate;
            return infoStr;
        }

        /**
         * Expects non-null input, which shellOut guarantees. For example, "duration: 00:01:02.50,
         * start: 0.000000" gives "00:01:02.50", while "duration: n/a" gives "", which later
         * converts to -1.
         */
        private String getDuration(String infoStr) {
            infoStr = infoStr.toLowerCase().trim();
            if (TextUtils.isEmpty(infoStr) || !infoStr.contains("duration:")) {
                return null;
            }

            String TIMEPATTERN = "(?<=duration:)[ ]*[\\d:.]*";
            Pattern pattern = Pattern.compile(TIMEPATTERN, Pattern.MULTILINE);
            String time = null;
            Matcher matcher = pattern.matcher(infoStr);
            if (matcher.find()) {
                time = matcher.group(0).replace("duration:", "").trim();
            }
            return time;
        }

        @Override
        public void onStartProcess(Process process) {
            super.onStartProcess(process);
        }

        @Override
        public void processComplete(int exitValue) {
            retValue = exitValue;
        }

        /**
         * The joined detail strings always split into four parts, so indexes 0 to 3 are present. A
         * field may still receive the text "null".
         */
        @Override
        public void shellOut(String msg) {
            FMCLogger.i("Shell::ClipInfo::", msg);
            msg = msg == null ? "" : msg;
            msg = msg.toLowerCase().trim();
            if (msg.contains("duration:")) {
                final String time = getDuration(msg);
                mMedia.duration = time;
                mMedia.durationInMilli = (long) getTimeInMillFromPattern(time);
                FMCLogger.i("Shell::VideoInfo::duration: ", time + ", " +
                        mMedia.durationInMilli);
            } else if (msg.contains(": video:")) {
                String videoDetailStr = getVideoDetails(msg);
                FMCLogger.i("Shell::VideoInfo: ", videoDetailStr);
                if (videoDetailStr != null) {
                    String[] videoInfos = videoDetailStr.split(",");
                    mMedia.videoCodec = videoInfos[0];
                    mMedia.frameSize = videoInfos[1];
                    mMedia.videoBitrate = videoInfos[2];
                    mMedia.frameRate = videoInfos[3];
                }
            } else if (msg.contains(": audio:")) {
                String audioDetailStr = getAudioDetails(msg);
                FMCLogger.i("Shell::AudioInfo: ", audioDetailStr);
                if (audioDetailStr != null) {
                    String[] audioInfos = audioDetailStr.split(",");
                    mMedia.audioCodec = audioInfos[0];
                    mMedia.audioFrequency = audioInfos[1];
                    mMedia.audioMode = audioInfos[2];
                    mMedia.audioBitrate = audioInfos[3];
                }
            }

            // For example, "rotate          : 90" loses its spaces, becomes "rotate:90" and yields
            // "90". A bare "rotate:" splits into one part and is skipped.
            String ROTATION_PATTERN = "rotate[ ]*:[ ]*[\\d+-]*";
            Pattern videoRotatePattern = Pattern.compile(ROTATION_PATTERN, Pattern.MULTILINE);
            Matcher matcher = videoRotatePattern.matcher(msg);

            if (matcher.find()) {
                String[] values = matcher.group(0).replaceAll(" ", "").trim().split(":");
                if (values.length >= 2) {
                    mMedia.rotate = values[1].trim();
                    FMCLogger.i("Shell::VideoInfo::rotate: ", mMedia.rotate);
                }
            }
        }
    }

}
