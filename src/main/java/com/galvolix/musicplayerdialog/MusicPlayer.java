/*
 * A dialog fragment that plays one local audio file with MediaPlayer, showing title, artist, album
 * art, a seek bar and elapsed time, or that hands the file to another app through a chooser. The
 * static play builds the argument bundle, dismisses any earlier dialog under the same tag and adds
 * the new one; onCreate turns the argument Uri into a path, onActivityCreated loads metadata and
 * creates the player, and the first onResume starts playback. Play and pause share the player, the
 * audio-focus state, the keep-screen-on flag and a 100 ms timer that moves the seek bar. Player
 * errors release the player, offer an external app in an error dialog, and then close this
 * fragment.
 */
package com.galvolix.musicplayerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.ipaulpro.afilechooser.utils.AndroidUtil;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

/**
 * Plays music via {@link MediaPlayer}.
 */
public class MusicPlayer extends DialogFragment implements MediaPlayer.OnCompletionListener {

    /**
     * Base Uri for album art; getAlbumArtUri appends the album id as a path segment, e.g. id 7
     * becomes .../albumart/7.
     */
    private static final Uri ARTWORK_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Uri of the audio file to be played.
     */
    private static final String ARG_FILE_URI = "ARG_FILE_URI";

    /**
     * Song title to be displayed instead of file name.
     */
    private static final String ARG_TITLE = "ARG_TITLE";

    /**
     * Matched in onActivityResult to pick out the result of the storage permission request made in
     * checkAndGrantStoragePermission.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSIONS = 1;

    /**
     * {@link Context} used for showing Activity Not Found Error Dialog when Audio file cannot be play.
     */
    private Context mContext;

    private ImageView mAlbumArt;

    private TextView mTitle;

    private TextView mArtist;

    private FrameLayout mPlay;

    private ImageView mPlayIcon;

    private AppCompatSeekBar mSeekBar;

    private TextView mTimeProgress;

    /**
     * Shared buffer for stringForTime; mFormatter appends into it, so it is cleared before each
     * format.
     */
    private StringBuilder mFormatBuilder;

    private Formatter mFormatter;

    /**
     * Set in onCreateView; play and pause use it to request and abandon audio focus.
     */
    private AudioManager mAudioManager;

    /**
     * Null until initMediaPlayer succeeds and again after releaseMediaPlayer; play, pause and
     * togglePlay return early while it is null.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Audio file path.
     */
    private String mPath;

    /**
     * Displayed title will be based on this value if not null.
     */
    private String mTxtTitle;

    /**
     * Created without a Looper argument, so it posts to the thread that constructs the fragment;
     * it drives mTimerRunnable.
     */
    private final Handler mTimerHandler = new Handler();

    // -1 means audio focus is not held
    private int mAudioFocusState = -1;

    /**
     * Transient focus losses pause without abandoning focus, so a later AUDIOFOCUS_GAIN can resume
     * playback through play(false); a permanent loss gives focus up.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    play(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pause(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Ducking is treated like a transient loss: playback pauses instead of lowering
                // its volume, and focus is kept.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    pause(false);
                    break;
            }
        }
    };

    /**
     * Play when dialog is first shown.
     */
    private boolean mInit = true;

    /**
     * Reposts itself every 100 ms, so once posted it runs until pause or onStartTrackingTouch
     * removes it; it reads mMediaPlayer without a null check, which is why releaseMediaPlayer
     * pauses before releasing.
     */
    private final Runnable mTimerRunnable = new Runnable() {

        @Override
        public void run() {
            // The progress is in milliseconds because initMediaPlayer sets the seek bar's maximum
            // to the duration in milliseconds.
            mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
            showElapsedTime();
            mTimerHandler.postDelayed(mTimerRunnable, 100);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek; the timer's own setProgress calls arrive with fromUser
            // false, so they never feed back into seekTo.
            if (mMediaPlayer != null && fromUser) {
                mMediaPlayer.seekTo(progress);
                showElapsedTime();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the timer during a drag so it does not pull the thumb back to the playing
            // position.
            mTimerHandler.removeCallbacks(mTimerRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The timer resumes only while playing; a paused player leaves the bar where the user
            // dropped it.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mTimerHandler.post(mTimerRunnable);
            }
        }
    };

    /**
     * Dialog to confirm playing other audio player.
     */
    private AlertDialog mPlayErrorDialog;

    /**
     * @param launchExternally Let the user choose which application to play the music if true.
     * @return the added {@link MusicPlayer} dialog, or null if the music is played by an external application.
     * @throws IllegalStateException If the Activity has already saved its state.
     */
    private static MusicPlayer play(AppCompatActivity context, Uri fileUri, String title, boolean launchExternally) {
        // A null activity is rejected before anything is added.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // If starting the chooser throws ActivityNotFoundException, the method falls through and
        // shows the in-app player instead.
        if (launchExternally) {
            Intent intent = getAudioPlayIntent(context, FileUtils.getPath(context, fileUri));
            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R$string.mp_open_with)));
                return null;
            } catch (ActivityNotFoundException ignored) {
            }
        }

        MusicPlayer musicPlayer = new MusicPlayer();
        // Kept for showPlayErrorDialog's chooser launch and Toast; it is not in the argument
        // bundle, so a fragment rebuilt from saved state has mContext null and those steps are
        // skipped.
        musicPlayer.setContext(context);
        Bundle args = new Bundle();
        args.putParcelable(ARG_FILE_URI, fileUri);
        args.putString(ARG_TITLE, title);
        musicPlayer.setArguments(args);
        musicPlayer.setStyle(STYLE_NO_TITLE, R$style.MpTheme);

        FragmentManager fragmentManager = context.getSupportFragmentManager();
        // Dismisses and removes any earlier player under the same tag before adding this one.
        dismissIfNecessary(fragmentManager);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(musicPlayer, "MusicPlayer");
        // Allowing state loss lets the add go through even after the activity has saved its state.
        ft.commitAllowingStateLoss();

        return musicPlayer;
    }

    /**
     * @param fullPath         Full path of the file to be play.
     * @param launchExternally Let the user choose which application to play the music if true.
     * @return the added {@link MusicPlayer} dialog, or null if the music is played by an external application.
     * @throws IllegalStateException If the Activity has already saved its state.
     */
    public static MusicPlayer play(AppCompatActivity context, String fullPath, boolean launchExternally) {
        // A null path becomes a null Uri; no title is passed, so the dialog falls back to the file
        // name or the MediaStore title.
        return play(context, fullPath != null ? Uri.fromFile(new File(fullPath)) : null, null, launchExternally);
    }

    /**
     * Looks up the tag that play uses; the cast expects the tagged fragment to be a
     * DialogFragment.
     */
    private static void dismissIfNecessary(FragmentManager fm) {
        Fragment prevFragment = fm.findFragmentByTag("MusicPlayer");
        if (prevFragment != null) {
            ((DialogFragment) prevFragment).dismiss();

            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(prevFragment);
            ft.commit();
        }
    }

    @Override
    public void dismiss() {
        // Calls made while the fragment is not attached do nothing, so error paths may call this
        // more than once.
        if (isAdded()) {
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (isAdded()) {
            // Any failure during dismissal is swallowed, so the error and permission paths that
            // call this cannot crash here.
            try {
                super.dismissAllowingStateLoss();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The path comes from FileUtils; an empty result fails fragment creation with
        // IllegalArgumentException.
        mPath = FileUtils.getPath(getActivity(), (Uri) args.getParcelable(ARG_FILE_URI));
        mTxtTitle = args.getString(ARG_TITLE);
        if (TextUtils.isEmpty(mPath)) {
            throw new IllegalArgumentException("file uri should not be null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R$layout.mp_player_dialog, container, false);
        mAlbumArt = root.findViewById(R$id.album_art);
        mTitle = root.findViewById(R$id.title);
        mArtist = root.findViewById(R$id.artist);
        mPlay = root.findViewById(R$id.play);
        mPlayIcon = root.findViewById(R$id.play_icon);
        mSeekBar = root.findViewById(R$id.seek_bar);
        mTimeProgress = root.findViewById(R$id.time_progress);

        // The audio manager is fetched here, so play and pause depend on the view having been
        // created.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resetting mInit makes the next onResume start playback for the newly created view.
        mInit = true;
        mFormatBuilder = new StringBuilder();
        // Locale.US keeps the time digits and separators the same in every locale.
        mFormatter = new Formatter(mFormatBuilder, Locale.US);
        // loadSongInfo creates the player even when the permission request delays the metadata
        // query.
        loadSongInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Grant reloads the metadata and keeps the player that already exists; any other result
        // closes the dialog.
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSIONS) {
            if (resultCode == Activity.RESULT_OK) {
                loadSongInfo();
            } else {
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onResume() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Fixed 114dp height, e.g. 342 px at 480 dpi, while the width fills the screen.
                int height = (int) convertDpToPixel(114, getActivity());
                if (params == null) {
                    params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                } else {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = height;
                }
                window.setAttributes(params);
            }
        }
        // Autoplay happens only on the first resume after the view is created; after onStop has
        // paused, later resumes wait for a tap.
        if (mInit) {
            play(false);
            mInit = false;
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pausing with a forced release also abandons audio focus and clears keep-screen-on.
        pause(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseMediaPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At the end of the track the icon returns to play, the timer stops and focus is given up;
        // a later start() plays again from the beginning.
        pause(true);
    }

    private static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi / 160 with no rounding, e.g. 114dp at 320 dpi gives 228.0; the
        // caller truncates it to an int.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    private void togglePlay() {
        // A tap does nothing when there is no player, as after a failed load or a release.
        if (mMediaPlayer == null) {
            return;
        }

        if (mMediaPlayer.isPlaying()) {
            pause(true);
        } else {
            // A user tap starts playback even if the audio focus request is not granted.
            play(true);
        }
    }

    private void releaseMediaPlayer() {
        // Pausing first removes the timer, which would otherwise read the released player, and
        // gives up focus.
        pause(true);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Clearing the field turns later play, pause and toggle calls into no-ops.
            mMediaPlayer = null;
        }
    }

    private void loadSongInfo() {
        // Placeholder title, art and artist are set first, so a skipped or failed query leaves
        // these values showing.
        if (TextUtils.isEmpty(mTxtTitle)) {
            mTitle.setText(FileUtils.getNameWithoutExtension(mPath));
        } else {
            mTitle.setText(mTxtTitle);
        }
        mAlbumArt.setImageResource(R$drawable.mp_ic_placeholder);
        mArtist.setText(null);

        // False means a permission request has just started; the query is skipped now and rerun
        // from onActivityResult.
        if (checkAndGrantStoragePermission()) {
            Cursor c = null;
            ContentResolver contentResolver = getActivity().getContentResolver();
            try {
                // Looks up the MediaStore row whose DATA column equals the path, in the audio
                // table picked for that path.
                c = contentResolver.query(MediaStore.Audio.Media.getContentUriForPath(mPath),
                        new String[]{
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.ALBUM_ID,
                        },
                        MediaStore.Audio.Media.DATA + "=?",
                        new String[]{mPath},
                        null);
                // Only the first matching row is used; the columns follow the projection order: 1
                // title, 2 artist, 3 album id.
                if (c != null && c.moveToFirst()) {
                    String title = c.getString(1);
                    String artist = c.getString(2);
                    long albumId = c.getLong(3);
                    // Glide shows the placeholder while loading and on failure, and skips the disk
                    // cache.
                    Glide.with(getActivity())
                            .load(getAlbumArtUri(albumId))
                            .error(R$drawable.mp_ic_placeholder)
                            .placeholder(R$drawable.mp_ic_placeholder)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(mAlbumArt);
                    mTitle.setText(title);
                    // MediaStore stores "<unknown>" when the artist is missing; it is shown as
                    // blank.
                    mArtist.setText("<unknown>".equals(artist) ? null : artist);
                } else {
                    if (TextUtils.isEmpty(mPath)) {
                        postErrorPlaying();
                        return;
                    }
                }
            } catch (Exception e) {
                if (TextUtils.isEmpty(mPath)) {
                    postErrorPlaying();
                    return;
                }
            } finally {
                // The cursor is closed on every path, and errors from closing are ignored.
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // The player is created whether or not the metadata query ran; a reload after the storage
        // grant keeps the player already made.
        if (mMediaPlayer == null) initMediaPlayer(mPath);
    }

    private Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ARTWORK_CONTENT_URI, albumId);
    }

    private void initMediaPlayer(String path) {
        // MediaPlayer.create prepares the player synchronously and returns null if it fails; a
        // null path is passed as an empty Uri.
        mMediaPlayer = MediaPlayer.create(getActivity(), path == null ? Uri.parse("") : Uri.fromFile(new File(path)));
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setLooping(false);
            // The maximum in milliseconds lets the timer pass getCurrentPosition straight to the
            // seek bar.
            mSeekBar.setMax(mMediaPlayer.getDuration());
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    postErrorPlaying();
                    return true;
                }
            });
        } else {
            // A player that could not be created takes the same path as a playback error.
            postErrorPlaying();
        }
    }

    private void postErrorPlaying() {
        // Releasing first stops the timer and audio focus before the error dialog appears.
        releaseMediaPlayer();
        showPlayErrorDialog();
    }

    private void showElapsedTime() {
        // Show elapsed time
        String time = stringForTime(mSeekBar.getProgress());
        mTimeProgress.setText(time);
    }

    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        // e.g. 3725000 ms gives 3725 s: seconds 5, minutes 2, hours 1, formatted as "1:02:05";
        // 65000 ms gives "01:05" with no hour field.
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to the shared builder, so it is emptied before each format.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
    }

    private static Intent getAudioPlayIntent(Context context, String fullPath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(fullPath);
        intent.setDataAndType(FileUtils.getShareUri(file, context), "audio/*");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setDataAndType(FileUtils.getShareUri(file, context), "*/*");
        }
        // NEW_DOCUMENT on Lollipop and later, NEW_TASK before, so the viewer opens in its own
        // task.
        intent.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the share Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private void showPlayErrorDialog() {
        // Any Throwable while building or showing the dialog falls back to a Toast; if the Toast
        // also fails, the fragment is dismissed and that error is rethrown.
        try {
            final PackageManager pm = getActivity().getPackageManager();
            final Intent intent = getAudioPlayIntent(getActivity(), mPath);
            if (mPlayErrorDialog != null) {
                // The old dialog's dismiss listener is cleared first, so replacing it does not
                // close the fragment.
                mPlayErrorDialog.setOnDismissListener(null);
                mPlayErrorDialog.dismiss();
            }

            mPlayErrorDialog = new AlertDialog.Builder(getActivity(), R$style.MpTheme)
                    .setMessage(getString(R$string.mp_error_playing_music_message))
                    .setTitle(null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the chooser only when some activity resolves the intent and
                            // mContext was set by play.
                            if (intent != null && mContext != null && intent.resolveActivity(pm) != null) {
                                mContext.startActivity(Intent.createChooser(intent, mContext.getString(R$string.mp_open_with)));
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        // "No" only closes the dialog; the dismiss listener then closes the player
                        // fragment.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();

            // Any way the error dialog closes, the player fragment is dismissed too.
            mPlayErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissAllowingStateLoss();
                }
            });

            mPlayErrorDialog.show();
        } catch (Throwable e) {
            try {
                if (mContext != null) {
                    Toast.makeText(mContext.getApplicationContext(), mContext.getString(R$string.mp_error_playing_music_message), Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable toastError) {
                dismissAllowingStateLoss();
                throw toastError;
            }
        }
        // Reached after the dialog is shown or after the Toast fallback; the rethrow path has
        // already dismissed.
        dismissAllowingStateLoss();
    }

    private void play(boolean playRequest) {
        if (mMediaPlayer == null) {
            return;
        }

        // Keeps the screen on while audio plays; pause clears it.
        acquireWakeLock();

        // Focus is requested only when not already held, on STREAM_MUSIC.
        if (mAudioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
            // Stays at its old value while focus is held, so repeated plays do not request it
            // again.
            mAudioFocusState = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        // A user request (true) starts even without focus; autoplay and focus regain (false) start
        // only while focus is held.
        if (mAudioFocusState == AudioManager.AUDIOFOCUS_GAIN || playRequest) {
            mMediaPlayer.start();
            mPlayIcon.setImageResource(R$drawable.mp_ic_pause);
            mTimerHandler.post(mTimerRunnable);
        }
    }

    private void pause(boolean forceReleaseFocus) {
        // Only a forced pause gives up focus; transient pauses keep it so a later AUDIOFOCUS_GAIN
        // can resume. This step runs even when the player is null.
        if (forceReleaseFocus) {
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            mAudioFocusState = -1;
        }

        if (mMediaPlayer == null) {
            return;
        }

        releaseWakeLock();

        mMediaPlayer.pause();
        mPlayIcon.setImageResource(R$drawable.mp_ic_play);
        // Stops the seek-bar updates.
        mTimerHandler.removeCallbacks(mTimerRunnable);
    }

    private void acquireWakeLock() {
        // No wake lock object is used: the keep-screen-on flag is set on the host activity's
        // window.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseWakeLock() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private boolean checkAndGrantStoragePermission() {
        // On Marshmallow or later without storage permission, PermissionsRequestActivity is
        // started with two explanation strings, and the result arrives in onActivityResult;
        // earlier versions, or a granted permission, return true at once.
        if (AndroidUtil.isMarshMallowOrLater && !PermissionsRequestActivity.hasStoragePermissions(getActivity())) {
            PermissionsRequestActivity.requestStoragePermissions(MusicPlayer.this,
                    new String[]{
                            getString(R$string.mp_permission_storage_relational),
                            getString(R$string.mp_permission_storage_perm_deny)},
                    REQUEST_CODE_STORAGE_PERMISSIONS);
            return false;
        }
        return true;
    }

}
