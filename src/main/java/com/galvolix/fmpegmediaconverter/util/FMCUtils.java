package com.galvolix.fmpegmediaconverter.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.ffmpeg.ShellCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class FMCUtils {

    /**
     * Executes ffmpeg command
     *
     * @param context Current context
     * @param command Command to run
     * @param callback ShellCallback that contains success, failure, process complete
     *                callback.
     * @return 1 on failure, otherwise the result of running the command
     */
    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public static int execCommand(Context context,
                                  Command command,
                                  ShellCallback callback) {
        // This check is outside the try, so this exception reaches the caller instead of becoming
        // a result of 1.
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        try {
            // Any throwable from the run is reported to the callback as processComplete(1) and
            // returned as 1.
            return FmpegMgr.getInstance(context).runFmpegCommand(command, callback);
        }catch (Throwable ignored) {
            if (callback != null) {
                callback.processComplete(1);
            }
            return 1;
        }
    }

    /**
     * fetchVideoFrameUsingFfmpeg
     *
     * @param context       current context
     * @param videoPath     input video path
     * @param timeStampInMs position of the image in the video
     * @param requiredWidth width of frame/image
     * @param requiredHeight height of the frame
     * @return Bitmap
     */
    private static Bitmap fetchVideoFrameUsingFfmpeg(final Context context, final String videoPath,
                                                     final long timeStampInMs, final int requiredWidth, final int requiredHeight) {
        if (context == null) {
            throw new IllegalArgumentException("context = null");
        }
        // Fixed name: every call writes and then deletes this same file.
        File outFileTemp = new File(context.getFilesDir(), "vidthumb.jpg");
        String thumbPath = outFileTemp.getPath();
        Command.Builder cb = new Command.Builder();
        // Overwrites the output file without prompting.
        cb.addOption("-y");

        // A timestamp of zero or less seeks to one second instead.
        cb.addCommand("-ss", Utils.formatTime("HH:mm:ss.SSS",
                timeStampInMs <= 0 ? 1000/*1sec*/ : timeStampInMs) + "");
        cb.addCommand("-i", videoPath);// required path
        cb.addCommand("-vsync", "0");
        cb.addCommand("-frames:v", "1");//required
        cb.addCommand("-strict", "experimental");//required
        cb.addValue(thumbPath);// thumbPath also required
        // The result is ignored. If ffmpeg writes no file, getBitmap throws FileNotFoundException
        // and the method returns null.
        execCommand(context, cb.build(), new ShellCallback()); // Execute ffmpeg command
        try {
            return BitmapUtils.getBitmap(thumbPath, requiredWidth, requiredHeight);// Get frame/bitmap
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            //noinspection ResultOfMethodCallIgnored
            new File(thumbPath).delete();// Delete temp file
        }
        return null;
    }

    /**
     * Calculate information of file path passed as input to this method.
     * <p>
     *     Only video or audio files with a positive duration are returned.
     * </p>
     * @param activity Current activity
     * @param callback Callback contains onFinished and onError callbacks
     * @param videoOrAudioPaths Path of video or audio file
     */
    public static void getFileInfo(Activity activity, FileInfoListener callback, String... videoOrAudioPaths) {
        // Both checks throw on the caller's thread before any dialog is shown.
        if (activity == null) {
            throw new IllegalArgumentException("activity should not be null");
        }
        if (videoOrAudioPaths == null || videoOrAudioPaths.length == 0) {
            throw new IllegalArgumentException("paths should not be null or empty");
        }
        // Callbacks are posted to the main thread; the probing work runs on a new background
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Create progress dialog and show it
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(videoOrAudioPaths.length == 1 ? R.string.fmc_getting_file_info : R.string.fmc_getting_files_info));
        progress.setCancelable(false);
        progress.setTitle(null);
        // The dialog is skipped if the activity is already finishing.
        if (!activity.isFinishing() && !progress.isShowing()) {
            progress.show();
        }
        final int length = videoOrAudioPaths.length;
        final List<ClipItem> clips = new ArrayList<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FmpegMgr instance = FmpegMgr.getInstance(activity);
                    for (int i = 0; i < length; i++) {
                        ClipItem item = new ClipItem(videoOrAudioPaths[i]);
                        instance.getInfo(item);
                        // Paths with no video, no audio or a non-positive duration are dropped
                        // silently.
                        if ((item.isVideo() || item.hasAudio()) && item.durationInMilli > 0) {
                            clips.add(item);
                        }
                    }
                    // onFinished never gets an empty array. When no path qualifies, it receives
                    // one ClipItem built from an empty path.
                    if (clips.isEmpty()) {
                        clips.add(new ClipItem(""));
                    }
                    // Return the callback
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFinished(clips.toArray(new ClipItem[clips.size()]));
                            }
                        }
                    });
                }catch (Throwable e) {
                    // On any failure only onError is posted, never onFinished. The dialog is
                    // dismissed on both paths.
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback !=null) {
                                    callback.onError();
                                }
                            }
                        });
                    }finally {
                        if (!activity.isFinishing()) {
                            progress.dismiss();
                        }
                    }
                    return;
                }
                if (!activity.isFinishing()) {
                    progress.dismiss();
                }
            }
        });
        thread.start();
    }

    /**
     *
     * @param context Current context
     * @param videoPath Video input path
     * @param timeStampInMs Position of the image in video.
     * @param requiredWidth Required width of frame/image
     * @param requiredHeight Required height of frame/image
     * @return Bitmap
     */
    public static Bitmap getVideoFrame(Context context, String videoPath,
                                              long timeStampInMs, int requiredWidth, int requiredHeight) {
        Bitmap thumb = null;
        // A null or empty path returns null before context is used.
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        thumb = tryFetchVideoFrameUsingRetriever(videoPath,
                timeStampInMs * 1000);// Get thumb using the retriever at first
        // Falls back to ffmpeg when the retriever gives no usable frame. The ffmpeg path sizes the
        // frame while decoding, so only the retriever frame is resized here.
        if (thumb == null || thumb.getWidth() <= 0 || thumb.getHeight() <= 0) {
            thumb = fetchVideoFrameUsingFfmpeg(context,
                    videoPath, timeStampInMs, requiredWidth, requiredHeight); // Get frame Using ffmpeg
        } else if (requiredWidth > 0 && requiredHeight > 0) { // Resize the retrieved frame in bound of required height and width
            thumb = BitmapUtils.resizeBitmap(thumb, requiredWidth, requiredHeight);
        }
        return thumb;
    }

    /**
     * tryFetchVideoFrameUsingRetriever
     *
     * @param videoPath   input video path
     * @param timeStampUs position of the image in video
     * @return thumbnail image bitmap
     */
    private static Bitmap tryFetchVideoFrameUsingRetriever(String videoPath, long timeStampUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Any runtime failure reading the source or frame yields null, which lets the caller fall
        // back to ffmpeg.
        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime(timeStampUs);
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            // Release errors are ignored so they cannot replace the frame or null being returned.
            try {
                retriever.release();
            } catch (RuntimeException | IOException ignored) {
            }
        }
    }

    /**
     * File information callback
     */
    public interface FileInfoListener {
        /**
         * Receives at least one item when called from getFileInfo.
         */
        void onFinished(ClipItem... clipItems);

        void onError();
    }
}
