/*
 * Drives MediaPickActivity through the intent built by getMediaPickIntent, against MediaStore rows
 * added by MediaStoreStandIn. It covers single and multiple picks, picks returned as a result,
 * search and sort, the Browse and Record tabs, preview playback, the storage-permission round
 * trip, the video list and grid, and the fast-scroll handle. Helpers open the picker and wait for
 * its background loader. Others pop the next started intent and check that it goes to Target with
 * ARG_RETURN_DATA set. Further helpers play back chooser and permission-screen results the way the
 * system would. Most tests grant storage first; the two permission tests start without it.
 */
package com.galvolix.mediapicker.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lannoza.ringtonecutterandaudiojoiner.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.view.adapter.CursorRecyclerViewAdapter;
import com.galvolix.mediapicker.view.adapter.VideosAdapter;
import com.galvolix.musicplayerdialog.R$id;
import com.lannoza.ringtonecutterandaudiojoiner.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Holds the three files in setUp order. Their dates of 30, 20 and 10 make the list show them
     * in this same order, newest first, so songs[i] is row i.
     */
    private File[] songs;

    /** The screen the picker hands the picked files on to. */
    public static class Target extends AppCompatActivity {
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install();
        // Each song gets a 3000 ms duration, as a zero duration would keep it off the list.
        songs = new File[]{song("Morning Tone", "Test Band", 30), song("Evening Song", "Other Band", 20),
                song("Night Beat", "<unknown>", 10)};
    }

    private File song(String title, String artist, long dateModified) throws IOException {
        // Spaces in the title become underscores in the file name.
        File file = tmp.newFile(title.replace(' ', '_') + ".mp3");
        MediaStoreStandIn.add(app.getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, title, artist, 3000, dateModified);
        return file;
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(PermissionsRequestActivity.PERMISSION_STORAGE_GROUP);
    }

    /** Opens the picker with the intent the app's screens build (MainActivity, AbsJoinMixActivity). */
    private MediaPickActivity open(int mediaType, Class<?> target, Bundle extras, boolean multiSelect) {
        // Tests pass mediaType 1 for the audio list and 0 for the video list.
        Intent intent = MediaPickActivity.getMediaPickIntent(app, mediaType, R.drawable.ic_audio_placeholder, target, extras, multiSelect, "banner");
        // setup() takes the activity through create, start and resume, which starts its loader.
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class, intent).setup().get();
        loaded(picker);
        return picker;
    }

    /** Waits for the list's loader, which queries the MediaStore on a background thread. */
    private static RecyclerView loaded(Activity picker) {
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        CursorRecyclerViewAdapter adapter = (CursorRecyclerViewAdapter) list.getAdapter();
        // Polls until the adapter stops loading, giving up after 10000 as passed to
        // TestHost.waitFor.
        waitFor(10000, () -> !adapter.isLoading());
        // Then runs main-looper work due within the next 100 ms, so anything posted once loading
        // ends has taken effect before the test inspects the list.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        CursorRecyclerViewAdapter adapter = (CursorRecyclerViewAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        // getItemAtPosition gives a cursor on that row, whose column 0 is the title.
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItemAtPosition(i).getString(0));
        return titles;
    }

    private static View row(RecyclerView list, int position) {
        // The row must already be laid out; otherwise findViewHolderForAdapterPosition has no
        // holder to return.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent started(Activity picker) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks a
        // different start. Once the queue is empty it returns null, which the Browse test relies
        // on.
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(Target.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("ARG_RETURN_DATA", false));
        return intent;
    }

    @Test
    public void pickOneAudioStartsTheTarget() {
        grantStorage();
        MediaPickActivity picker = open(1, Target.class, null, false);
        RecyclerView list = loaded(picker);
        assertEquals(Arrays.asList("Morning Tone", "Evening Song", "Night Beat"), titles(list));

        // Without multi-select, a single tap picks at once and starts the target with the file's
        // Uri as data.
        row(list, 1).performClick();
        assertEquals(songs[1].getPath(), started(picker).getData().getPath());
    }

    @Test
    public void multiSelectHandsTheTargetTheDataList() {
        grantStorage();
        Bundle extras = new Bundle();
        // The target intent must carry this extra back out unchanged, with value 2.
        extras.putInt("ARG_MULTIPLE_TYPE", 2);
        MediaPickActivity picker = open(1, Target.class, extras, true);
        RecyclerView list = loaded(picker);
        // In multi-select, a long press picks row 2 and a later tap adds row 0. The "data" list
        // keeps pick order, songs[2] then songs[0], not list order.
        row(list, 2).performLongClick();
        row(list, 0).performClick();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.mpick_active).getVisibility());
        picker.findViewById(R.id.mpick_action_done).performClick();

        Intent intent = started(picker);
        assertEquals(Arrays.asList(songs[2].getPath(), songs[0].getPath()), intent.getStringArrayListExtra("data"));
        assertEquals(2, intent.getIntExtra("ARG_MULTIPLE_TYPE", 0));
    }

    @Test
    public void withoutTargetThePicksComeBackAsTheResult() {
        grantStorage();
        // With no target class, Done returns the picks as an OK result and finishes the picker
        // instead of starting an activity.
        MediaPickActivity picker = open(1, null, null, true);
        RecyclerView list = loaded(picker);
        row(list, 0).performLongClick();
        row(list, 1).performClick();
        picker.findViewById(R.id.mpick_action_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(songs[0].getPath(), songs[1].getPath()),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("data"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void searchAndSortTheList() {
        grantStorage();
        MediaPickActivity picker = open(1, Target.class, null, false);
        EditText search = picker.findViewById(R.id.ed_search);
        // "on" matches "Tone" and "Song" but nothing in "Night Beat". The text change reloads the
        // list, so loaded must wait again.
        search.setText("on");
        RecyclerView list = loaded(picker);
        assertEquals(Arrays.asList("Morning Tone", "Evening Song"), titles(list));

        shadowOf(picker).clickMenuItem(R.id.mpick_action_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The fourth choice in the sort dialog orders the filtered titles A to Z, putting Evening
        // before Morning.
        shadowOf(dialog.getListView()).performItemClick(3);
        assertEquals(Arrays.asList("Evening Song", "Morning Tone"), titles(loaded(picker)));

        // No title contains "zzz", so the empty-list view must show.
        search.setText("zzz");
        loaded(picker);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.no_data).getVisibility());
    }

    /** Taps the tab with that title. */
    private static void tab(Activity picker, String title) {
        // Child 0 of the tabs view holds one child per tab. The loop has no bound, so the title
        // must be one of the tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.tabs)).getChildAt(0);
        int i = 0;
        while (!title.contentEquals(((TextView) tabs.getChildAt(i)).getText())) i++;
        tabs.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pager must land on the same index as the tapped tab, tying tab order to page order.
        assertEquals(i, ((ViewPager) picker.findViewById(R.id.pager)).getCurrentItem());
    }

    /** The system app that answers the intent the picker started sends back this Uri. */
    private static void answer(Activity picker, String action, Uri uri) {
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        // The picker wraps its real request in a chooser, so the inner intent's action is checked
        // through EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(action, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers RESULT_OK with the Uri as if the chosen app had answered, then idles the main
        // looper so the picker acts on it.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseHandsOnThePathOfTheChosenUri() {
        grantStorage();
        MediaPickActivity picker = open(1, Target.class, null, false);
        tab(picker, "Browse");
        picker.findViewById(R.id.select_file).performClick();
        // Row id 2 is the second row added in setUp, so the picker must resolve the content Uri to
        // songs[1]'s file path.
        answer(picker, Intent.ACTION_GET_CONTENT, Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2"));
        assertEquals(songs[1].getPath(), started(picker).getData().getPath());
    }

    @Test
    public void browsePicksNothingWithoutAnAudioFile() throws IOException {
        grantStorage();
        MediaPickActivity picker = open(1, Target.class, null, false);
        tab(picker, "Browse");
        View select = picker.findViewById(R.id.select_file);
        select.performClick();
        // Three bad answers in turn. The first is an unrecognised content Uri, which gives the
        // invalid-path toast.
        answer(picker, Intent.ACTION_GET_CONTENT, Uri.parse("content://com.example.docs/document/7"));
        assertEquals(picker.getString(R.string.mpick_invalid_path), ShadowToast.getTextOfLatestToast());
        select.performClick();
        // The second is a file Uri whose file was never created, which gives the not-found toast.
        answer(picker, Intent.ACTION_GET_CONTENT, Uri.fromFile(new File(tmp.getRoot(), "gone.mp3")));
        assertEquals(picker.getString(R.string.mpick_file_not_found), ShadowToast.getTextOfLatestToast());
        select.performClick();
        // The third is an existing file that is not audio, which gives a dialog rather than a
        // toast.
        answer(picker, Intent.ACTION_GET_CONTENT, Uri.fromFile(tmp.newFile("notes.txt")));
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(picker.getString(R.string.mpick_invalid_audio_type_message),
                ((TextView) note.findViewById(android.R.id.message)).getText().toString());
        // None of the three answers may start the target.
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void recordHandsOnTheRecording() throws IOException {
        grantStorage();
        ResolveInfo recorder = new ResolveInfo();
        recorder.activityInfo = new ActivityInfo();
        recorder.activityInfo.packageName = "com.example.recorder";
        recorder.activityInfo.name = "com.example.recorder.Record";
        // Registers an activity for RECORD_SOUND_ACTION so the package manager can resolve the
        // record intent in this test.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), recorder);
        MediaPickActivity picker = open(1, Target.class, null, false);
        tab(picker, "Record");
        picker.findViewById(R.id.record).performClick();
        File recording = tmp.newFile("recording.amr");
        // MediaStoreStandIn.add returns the new row's Uri. That Uri is the recorder's answer, and
        // the picker must turn it into recording.amr's path.
        answer(picker, MediaStore.Audio.Media.RECORD_SOUND_ACTION, MediaStoreStandIn.add(app.getContentResolver(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, recording, "Voice 001", null, 4000, 40));
        assertEquals(recording.getPath(), started(picker).getData().getPath());
    }

    private static String playerText(MediaPickActivity picker, int id) {
        // The preview player is a DialogFragment found under the tag "MusicPlayer", and its dialog
        // must be showing.
        DialogFragment player = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("MusicPlayer");
        assertTrue(player.getDialog().isShowing());
        return ((TextView) player.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void previewPlayOpensThePlayerForTheItem() {
        grantStorage();
        for (File song : songs) {
            // Gives each song's file Uri a 3000 ms duration with no preparation delay, so the
            // shadowed MediaPlayer has media info for it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        MediaPickActivity picker = open(1, Target.class, null, false);
        RecyclerView list = loaded(picker);
        row(list, 0).findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Tone", playerText(picker, R$id.title));
        assertEquals("Test Band", playerText(picker, R$id.artist));

        // Without multi-select a long press plays too.
        row(list, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Evening Song", playerText(picker, R$id.title));
        // Neither the play button nor the long press may pick a file.
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    /** The picker's storage request goes through the permission screen, whose result comes back. */
    private PermissionsRequestActivity askForStorage(MediaPickActivity picker) {
        Intent ask = shadowOf(picker).getNextStartedActivity();
        // The request carries two messages, the rationale and the denial text, each formatted with
        // the "your audio" string.
        assertEquals(Arrays.asList(picker.getString(R.string.mpick_permission_storage_relational, picker.getString(R.string.mpick_your_audio)),
                picker.getString(R.string.mpick_permission_storage_perm_deny, picker.getString(R.string.mpick_your_audio))),
                Arrays.asList(ask.getStringArrayExtra("messages")));
        // Builds the permission screen from the very intent the picker started, so its result can
        // be routed back.
        return Robolectric.buildActivity(PermissionsRequestActivity.class, ask).setup().get();
    }

    private static void answered(MediaPickActivity picker, PermissionsRequestActivity screen) {
        assertTrue(screen.isFinishing());
        // Hands the screen's result code back to the picker as the answer to that intent, with no
        // data.
        shadowOf(picker).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theListLoadsOnceStorageIsGranted() {
        MediaPickActivity picker = open(1, Target.class, null, false);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // Without storage the list starts empty and the picker has already asked for the
        // permission.
        assertEquals(0, list.getAdapter().getItemCount());
        // Granting before the answer arrives means the picker finds storage held when the result
        // comes back, and loads all three rows.
        grantStorage();
        answered(picker, askForStorage(picker));
        assertEquals(3, titles(loaded(picker)).size());
    }

    @Test
    public void refusedStorageShowsTheRationaleThenClosesThePicker() {
        MediaPickActivity picker = open(1, Target.class, null, false);
        PermissionsRequestActivity screen = askForStorage(picker);
        for (String permission : PermissionsRequestActivity.PERMISSION_STORAGE_GROUP) {
            // With a rationale due for each storage permission, the screen answers the refusal
            // with its rationale dialog.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(picker.getString(R.string.mpick_permission_storage_relational, picker.getString(R.string.mpick_your_audio)),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // The negative button declines the rationale, which finishes the permission screen.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        answered(picker, screen);
        // Back in the picker, a refusal gives the not-granted toast and closes the picker.
        assertEquals(picker.getString(R.string.mpick_storage_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void videoTabListsAndPicksVideos() throws IOException {
        grantStorage();
        File clip = tmp.newFile("clip.mp4");
        // A 5000 ms video row, which the list must show as "00:05".
        MediaStoreStandIn.add(app.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "Holiday Clip", null, 5000, 1);
        MediaPickActivity picker = open(0, Target.class, null, false);
        RecyclerView list = loaded(picker);
        assertEquals(Arrays.asList("Holiday Clip"), titles(list));
        assertEquals("00:05", ((TextView) row(list, 0).findViewById(R.id.video_duration)).getText().toString());

        // The video tab also offers a grid.
        shadowOf(picker).clickMenuItem(R.id.mpick_action_change_layout);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // Asked for the grid again, the list keeps it rather than turning back into a list.
        ((VideosAdapter) list.getAdapter()).changeLayout(list, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(1, list.getItemDecorationCount());
        row(list, 0).performClick();
        assertEquals(clip.getPath(), started(picker).getData().getPath());
    }

    @Test
    public void draggingTheFastScrollHandleScrollsTheListWithoutRefreshing() throws IOException {
        grantStorage();
        // Adds 40 more songs, for 43 rows with positions 0 to 42, so the list is long enough for
        // the fast scroller to show.
        for (int i = 0; i < 40; i++) song("Track " + i, "Band", 100 + i);
        MediaPickActivity picker = open(1, Target.class, null, false);
        RecyclerView list = loaded(picker);
        SwipeRefreshLayout refresh = picker.findViewById(R.id.refresh_layout);
        ViewGroup scroller = picker.findViewById(R.id.fastscroller);
        assertEquals(View.VISIBLE, scroller.getVisibility());
        // Child 1 of the fast scroller is the draggable handle.
        View handle = scroller.getChildAt(1);
        // Pressing the handle turns off swipe-to-refresh so the drag cannot start a refresh.
        // Releasing it turns refresh back on.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        assertFalse(refresh.isEnabled());
        // Dragging to the scroller's full height scrolls to the end, so the last fully visible row
        // is 42, the last of the 43.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, scroller.getHeight(), 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, scroller.getHeight(), 0));
        assertTrue(refresh.isEnabled());
        assertEquals(42, ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
    }
}
