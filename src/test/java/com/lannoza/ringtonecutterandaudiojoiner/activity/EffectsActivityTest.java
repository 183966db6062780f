/*
 * Tests the effects screen opened on a 6 s tone, either through the real add flow (the footer
 * starts AudioEffects, which starts an effect editor whose result is passed back up by hand) or by
 * handing a layer's JSON straight back as result data. The resulting ffmpeg chain is read from the
 * preview's private command by reflection, from private builders called the same way, or from the
 * job TestHost runs after apply. Helpers share one pattern: click a view, idle the main looper,
 * then take the intent or dialog it produced; a row is scrolled into view before it is read.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.audioeffects.effects.activity.AudioEffects;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.savefiledialog.OutFile;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.TestHost;
import com.lannoza.ringtonecutterandaudiojoiner.TestMedia;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.Layer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The effects screen as the picker opens it, with AudioEffects, its editors and the cutter. */
@RunWith(RobolectricTestRunner.class)
// A phone tall enough that a dragged row stays clear of the list's edges.
@Config(qualifiers = "w411dp-h914dp")
public class EffectsActivityTest {
    /**
     * Holds the generated media; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File song;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.setUp(app);
        song = TestMedia.tone(tmp.getRoot(), "song.mp3", 6, 44100, 2);
        // The screen may hand MediaPlayer either a file URI or the plain path, so both forms get
        // the 6030 ms length that the chains below trim to (atrim=0.0:6.03).
        for (Uri uri : new Uri[]{Uri.fromFile(song), Uri.parse(song.getPath())}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(6030, 0));
        }
    }

    /** One effect: its id, how the user sets it in its editor, and what the editor shows again. */
    private static class Case {
        /**
         * The id passed to AudioEffects.onEffectClicked; the titles asserted below show which
         * effect each one opens.
         */
        final int id;
        /**
         * Sets the editor's controls before its done button closes it.
         */
        final Consumer<Activity> set;
        /**
         * Checks the editor reopened from the row's edit button against what set entered.
         */
        final Consumer<Activity> shown;

        Case(int id, Consumer<Activity> set, Consumer<Activity> shown) {
            this.id = id;
            this.set = set;
            this.shown = shown;
        }
    }

    @Test
    public void addsEveryEffectThroughItsEditorListsItAndEditReopensItWithItsValues() throws Exception {
        // Cases are added in this order, so row i belongs to case i.
        List<Case> cases = new ArrayList<>();
        cases.add(new Case(2, e -> type(e, R.id.delay_value, "0.25"), e -> assertText(e, R.id.delay_value, "0.25")));
        cases.add(new Case(8, e -> seek(e, R.id.bass_seek, 25), e -> assertText(e, R.id.bass_value, "5")));
        cases.add(new Case(9, e -> seek(e, R.id.treble_seek, 10), e -> assertText(e, R.id.treble_value, "-10")));
        // Progress 100 on the speed bar reads 150 %, which the chain turns into atempo=1.5.
        cases.add(new Case(4, e -> seek(e, R.id.speed_seek, 100), e -> assertText(e, R.id.speed_value, "150 %")));
        // A typed 48 comes back formatted as 48.0 and appears as asetrate=48000.0.
        cases.add(new Case(7, e -> type(e, R.id.pitch_value, "48"), e -> assertText(e, R.id.pitch_value, "48.0")));
        cases.add(new Case(6, e -> { e.findViewById(R.id.fadein_chk_toggle).performClick(); seek(e, R.id.seek_fadein, 3); },
                e -> assertText(e, R.id.fadein_time_txt, "3s")));
        cases.add(new Case(3, e -> seek(e, R.id.amplify_seek, 250), e -> assertText(e, R.id.amplify_value, "5.0 dB")));
        // One delay field per channel, in seconds: 0.5 and 1.25 become adelay=500|1250.
        cases.add(new Case(5, e -> { type(channel(e, 0), "0.5"); type(channel(e, 1), "1.25"); },
                e -> { assertEquals("0.50", channel(e, 0).getText().toString()); assertEquals("1.25", channel(e, 1).getText().toString()); }));
        cases.add(new Case(11, e -> type(e, R.id.delay_value, "50.5"), e -> assertText(e, R.id.delay_value, "50.50")));
        cases.add(new Case(12, e -> type(e, R.id.delay_value, "3"), e -> assertText(e, R.id.delay_value, "3.00")));
        cases.add(new Case(10, e -> e.findViewById(R.id.toggle).performClick(),
                e -> assertFalse(((SwitchCompat) e.findViewById(R.id.sw_toggle_enable_effect)).isChecked())));
        // Item 13 of the preset spinner is Rock; idling lets the selection listener apply its
        // bands.
        cases.add(new Case(13, e -> { ((Spinner) e.findViewById(R.id.spinner_equalizer_presets)).setSelection(13); ShadowLooper.idleMainLooper(); },
                e -> assertEquals("Rock", ((Spinner) e.findViewById(R.id.spinner_equalizer_presets)).getSelectedItem())));

        EffectsActivity screen = open(song);
        for (Case c : cases) addLayer(screen, c.id, e -> { c.set.accept(e); click(e.findViewById(R.id.done_action)); });
        String[] titles = {"Echo", "Bass", "Treble", "Speed", "Pitch", "Fade", "Amplify", "Delay", "Chorus", "Flanger", "Earwax", "Equalizer"};
        // The list holds one item more than the layers: the footer with the add button.
        assertEquals(titles.length, list(screen).getCount() - 1);
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], text(row(screen, i), R.id.effect_title));
        // Earwax was switched off in its editor: it stays listed but out of the chain.
        String chain = previewFilter(screen);
        // Compared only up to the equalizer's second band, since just Rock's 31 Hz band is spelled
        // out. The second volume=5.0dB is the equalizer's own preamp step, as its JSON case in
        // eachLayerGivesItsFilter shows; the typed echo of 0.25 s appears as 250.0 ms.
        assertEquals("atrim=0.0:6.03,aecho=1.0:1.0:250.0:0.3,bass=frequency=100:width_type=o:gain=5,"
                + "treble=frequency=10000:width_type=o:gain=-10,atempo=1.5,asetrate=48000.0,afade=t=in:st=0.0:d=3,volume=5.0dB,"
                + "adelay=500|1250,chorus=1.0:1.0:50.5:0.5:6.4:4.26,flanger=3:2.0:0:71:0.5:sinusoidal:25:linear,"
                + "volume=5.0dB,equalizer=31.0:width_type=o:width=1:g=8.0", chain.substring(0, chain.indexOf(",equalizer=63")));
        // Splitting on equalizer= yields one piece more than there are matches: ten bands in all.
        assertEquals(10, chain.split("equalizer=").length - 1);

        // Editing row i must restore case i's values.
        for (int i = 0; i < cases.size(); i++) cases.get(i).shown.accept(build(editorOpenedByEdit(screen, i)));
    }

    @Test
    public void trimsThroughTheCutterPreviewsTheCutEditsItAndAppliesIt() throws Exception {
        EffectsActivity screen = open(song);
        // Id 1 opens the cutter; its info text fills once it has read the file, then start and end
        // are set to 1 s and 4 s.
        Intent started = addLayer(screen, 1, cutter -> {
            TestHost.waitFor(() -> text(cutter.getWindow().getDecorView(), R.id.audcut_info).length() > 0);
            setTime((FragmentActivity) cutter, R.id.audcut_starttext_content, "01");
            setTime((FragmentActivity) cutter, R.id.audcut_endtext_content, "04");
            click(cutter.findViewById(R.id.audcut_btn_save));
        });

        assertEquals("Trim", text(row(screen, 0), R.id.effect_title));
        // A trim row has no enable switch.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.toggle_enable_effect).getVisibility());
        // The preview now plays the 3 s cut the cutter saved.
        AudioPreview preview = screen.findViewById(R.id.audio_preview);
        File cut = new File(preview.getMainUri().getPath());
        assertEquals(new File(app.getFilesDir(), ".preview_tmp/trim"), cut.getParentFile());
        // 4 s − 1 s = 3000 ms.
        assertEquals(3000, preview.getMainUriTotalDuration());

        Intent reopened = editorOpenedByEdit(screen, 0);
        assertEquals(started.getComponent(), reopened.getComponent());
        // Reopening passes the saved cut back in milliseconds.
        assertEquals(1000, reopened.getIntExtra("ARG_START_OFFSET", -1));
        assertEquals(4000, reopened.getIntExtra("ARG_END_OFFSET", -1));

        // The cut is the input, whole: no filter is left to run.
        FFmpegProcess job = apply(screen, "cut");
        List<?> args = job.command.getCommand();
        assertEquals(cut.getPath(), args.get(args.indexOf("-i") + 1));
        assertFalse(args.contains("-filter:a"));
        // Within 100 ms of the 3 s cut.
        assertEquals(3000, duration(job.outPath), 100);
    }

    @Test
    public void togglesDeletesReordersByDragAndSwitchesAllEffectsOffAndOn() throws Exception {
        EffectsActivity screen = open(song);
        // Layers append in hand-back order: echo, speed, bass.
        handBack(screen, ECHO);
        handBack(screen, SPEED);
        handBack(screen, BASS);
        // Echo's 0.5 s delay appears as 500.0 ms, speed's 150 % as atempo=1.5.
        String echo = "aecho=1.0:1.0:500.0:0.4", speed = "atempo=1.5", bass = "bass=frequency=100:width_type=o:gain=5";
        assertEquals("atrim=0.0:6.03," + echo + "," + speed + "," + bass, previewFilter(screen));

        // Switching row 1 off drops only speed from the chain; the second click restores it for
        // the steps that follow.
        click(row(screen, 1).findViewById(R.id.toggle_enable_effect));
        assertEquals("atrim=0.0:6.03," + echo + "," + bass, previewFilter(screen));
        click(row(screen, 1).findViewById(R.id.toggle_enable_effect));

        View master = screen.findViewById(R.id.toggle_enable_effects);
        SwitchCompat masterSwitch = screen.findViewById(R.id.sw_toggle_enable_effects);
        // With the master switch off the preview has no command at all; switching it on rebuilds
        // the chain with all three layers.
        click(master);
        assertFalse(masterSwitch.isChecked());
        assertNull(previewFilter(screen));
        click(master);
        assertTrue(masterSwitch.isChecked());
        assertEquals("atrim=0.0:6.03," + echo + "," + speed + "," + bass, previewFilter(screen));

        // Long-pressing the echo row starts its drag; moving it down past the speed row drops it there.
        drag(screen, 0, 1.5f);
        // Row order and chain order change together.
        assertEquals("Speed", text(row(screen, 0), R.id.effect_title));
        assertEquals("Echo", text(row(screen, 1), R.id.effect_title));
        assertEquals("atrim=0.0:6.03," + speed + "," + echo + "," + bass, previewFilter(screen));

        // Deleting asks first, naming the layer.
        click(row(screen, 2).findViewById(R.id.delete_effect));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_effect_msg, "Bass"), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // Two layers and the footer remain.
        assertEquals(2, list(screen).getCount() - 1);
        assertEquals("atrim=0.0:6.03," + speed + "," + echo, previewFilter(screen));
    }

    @Test
    public void previewRunsTheChainOverTheRangeAndPlaysTheResult() throws Exception {
        // Where the screen renders the preview; its 4020 ms length is registered so the shadow
        // player can start it.
        File out = new File(app.getFilesDir(), ".preview_tmp/test_effect.wav");
        DataSource result = DataSource.toDataSource(app, Uri.fromFile(out));
        ShadowMediaPlayer.addMediaInfo(result, new ShadowMediaPlayer.MediaInfo(4020, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created from now on is collected; only the newest is checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        EffectsActivity screen = open(song);
        handBack(screen, SPEED);

        screen.findViewById(R.id.audpreview_play_frame_layout).performClick();
        // Waits until the newest player is playing the rendered file, after which that file's
        // length is probed.
        TestHost.waitFor(() -> players.get(players.size() - 1).getDataSource().equals(result)
                && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        // The first 6.03 s played at 150 %.
        assertEquals(4020, duration(out.getPath()), 100);
    }

    @Test
    public void appliesTheLayersInListOrderIntoOneMp3() throws Exception {
        EffectsActivity screen = open(song);
        handBack(screen, BASS);
        handBack(screen, SPEED);

        // Saves as effects through the dialog and runs the one job.
        FFmpegProcess job = apply(screen, "effects");
        List<?> args = job.command.getCommand();
        // Unlike the preview's chain, the export has no atrim: only the layers, in list order.
        assertEquals("bass=frequency=100:width_type=o:gain=5,atempo=1.5", args.get(args.indexOf("-filter:a") + 1));
        assertEquals("libmp3lame", args.get(args.indexOf("-acodec") + 1));
        // The output goes under Music in the Audio Effects folder, with the typed name.
        assertTrue(job.outPath.endsWith("/Music/RingtoneCutterandJoiner/Audio Effects/effects.mp3"));
        // 6.03 s at 150 % lasts 4.02 s, as the job expected.
        assertEquals(4020, job.totalDurationInMs);
        assertEquals(4020, duration(job.outPath), 100);
    }

    @Test
    public void applyWithNoLayerEnabledSaysSoAndConvertsNothing() {
        EffectsActivity screen = open(song);
        // The only "true" in ECHO is its enabled flag, so this hands back a disabled echo.
        handBack(screen, ECHO.replace("true", "false"));
        click(screen.findViewById(R.id.apply));
        assertEquals(app.getString(R.string.no_effects_apply), ShadowToast.getTextOfLatestToast());
        // Nothing was started and the screen stays open.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void fileWithoutAudioIsRefusedAndTheScreenEnds() {
        File video = TestMedia.make(new File(tmp.getRoot(), "silent.mp4"), "-f", "lavfi", "-i", "color=c=red:s=32x32:d=1");
        // open returns once the error dialog is up, as well as after a normal read.
        EffectsActivity screen = open(video);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getResources().getQuantityString(R.plurals.plurals_failed_read_inputs, 1),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachLayerGivesItsFilter() throws Exception {
        EffectsActivity screen = open(song);
        // The equalizer keeps bands below half the output rate, which a pitch layer sets: 16 kHz here.
        handBack(screen, "{'effect':'pitch','enabled':true,'pitch_frequency_unit':'kHz','pitch':16,'pitch_main_frequency':44.1}");
        // Each row: layer JSON, range start and end in seconds, and the expected filter or null. A
        // fade-out starts at end − duration (30 − 5 = 25), a trim's end runs 0.5 s past its range
        // (10 → 10.5), and earwax is preceded by a resample to 44100.
        String[][] cases = {
                {ECHO, "0", "30", "aecho=1.0:1.0:500.0:0.4"},
                {BASS, "0", "30", "bass=frequency=100:width_type=o:gain=5"},
                {"{'effect':'treble','enabled':true,'treble_gain_unit':'dB','treble_frequency_unit':'hz','width_type':'o','treble_frequency':10000,'treble_gain':-10}",
                        "0", "30", "treble=frequency=10000:width_type=o:gain=-10"},
                {"{'effect':'earwax','enabled':true}", "0", "30", "aresample=44100,earwax"},
                {"{'effect':'chorus','enabled':true,'delay_unit':'ms','rate_unit':'Hz','delay':50.5,'decay':0.5,'depth':2,'rate':0.5}",
                        "0", "30", "chorus=1.0:1.0:50.5:0.5:0.5:2.0"},
                {"{'effect':'flanger','enabled':true,'delay_unit':'ms','rate_unit':'Hz','feedback_unit':'%','interp':'linear','shape':'sinusoidal','delay':2,'depth':1.5,"
                        + "'feedback':-20,'mix':50,'rate':1.5,'phase':75}", "0", "30", "flanger=2:1.5:-20:50:1.5:sinusoidal:75:linear"},
                {FADE.replace("IN", "true").replace("OUT", "true"), "0", "30", "afade=t=in:st=0.0:d=3,afade=t=out:st=25.0:d=5"},
                // A negative range starts at 0; a fade that is off adds nothing.
                {FADE.replace("IN", "true").replace("OUT", "false"), "-1", "-1", "afade=t=in:st=0.0:d=3"},
                {FADE.replace("IN", "false").replace("OUT", "false"), "0", "30", null},
                {"{'effect':'amplify','enabled':true,'amplify_unit':'dB','amplify':5}", "0", "30", "volume=5.0dB"},
                {SPEED, "0", "30", "atempo=1.5"},
                {"{'effect':'pitch','enabled':true,'pitch_frequency_unit':'kHz','pitch':48,'pitch_main_frequency':44.1}", "0", "30", "asetrate=48000.0"},
                // A channel without delay gets the 1 ms that adelay needs.
                {"{'effect':'delay','enabled':true,'delay_unit':'seconds','channels_count':2,'delays':[0,0.25]}", "0", "30", "adelay=1|250"},
                {"{'effect':'equalize','enabled':true,'gain_unit':'dB','band_unit':'Hz','preset':'Custom','preamp':2,'bands':{'1000':3,'8000':4}}",
                        "0", "30", "volume=2.0dB,equalizer=1000.0:width_type=o:width=1:g=3.0"},
                {"{'effect':'trim','enabled':true,'start':3000,'end':10000}", "3", "10", "atrim=3.0:10.5"}};
        // getFilterFor is private, so it is called by reflection with a layer and the range as
        // floats.
        Method filterFor = EffectsActivity.class.getDeclaredMethod("getFilterFor", Layer.class, float.class, float.class);
        filterFor.setAccessible(true);
        for (String[] c : cases) {
            JSONObject json = new JSONObject(c[0]);
            // The JSON is parsed as written, single quotes and all, and Layer.createFrom picks the
            // layer type by its effect name.
            Layer layer = Layer.createFrom(json.getString("effect"), json);
            // The JSON is the failure message, naming the case that broke.
            assertEquals(c[0], c[3], filterFor.invoke(screen, layer, Float.parseFloat(c[1]), Float.parseFloat(c[2])));
        }
    }

    @Test
    public void trimOfTheOriginalLeadsTheChainAndSetsThePreviewRange() throws Exception {
        EffectsActivity screen = open(song);
        handBack(screen, SPEED);
        // The cutter's file is gone, so the preview keeps the original and the export cuts it first.
        handBack(screen, "{'effect':'trim','enabled':true,'start':1000,'end':4000,'duration':3000,'trimPath':'/gone.mp3'}");
        AudioPreview preview = screen.findViewById(R.id.audio_preview);
        // The preview stays on the original file, but its range is the trim's 1000 to 4000 ms.
        assertEquals(Uri.fromFile(song), preview.getMainUri());
        assertEquals(1000, preview.getStartSeek());
        assertEquals(4000, preview.getEndSeek());
        // The private export command builder, called directly with an output file.
        Method command = EffectsActivity.class.getDeclaredMethod("getFilterCommand", OutFile.class);
        command.setAccessible(true);
        List<?> args = ((Command) command.invoke(screen, new OutFile("/out.mp3", "", "", "", "out.mp3"))).getCommand();
        assertEquals(song.getPath(), args.get(args.indexOf("-i") + 1));
        // With the original as input, the export cuts it first, end plus 0.5 s as in getFilterFor,
        // then runs speed.
        assertEquals("atrim=1.0:4.5,atempo=1.5", args.get(args.indexOf("-filter:a") + 1));
    }

    /**
     * Layer JSON in single quotes; handBack turns them into double quotes before sending.
     */
    private static final String ECHO = "{'effect':'echo','enabled':true,'delay_unit':'seconds','delay':0.5,'decay':0.4}";
    private static final String SPEED = "{'effect':'speed','enabled':true,'speed_unit':'%','speed':150}";
    private static final String BASS = "{'effect':'bass','enabled':true,'bass_gain_unit':'dB','bass_frequency_unit':'Hz','width_type':'o',"
            + "'bass_frequency':100,'bass_gain':5}";
    /**
     * IN and OUT are placeholders, replaced by true or false per case.
     */
    private static final String FADE = "{'effect':'fade','enabled':true,'duration_unit':'seconds','fade_in':IN,'fade_out':OUT,"
            + "'fadein_duration':3,'fadeout_duration':5}";

    /** Adds a layer from the footer through AudioEffects and the effect's editor, which the user sets and closes. */
    private static Intent addLayer(EffectsActivity screen, int id, Consumer<Activity> set) {
        // The footer's add starts AudioEffects without ARG_EFFECT, unlike a row's edit.
        Intent list = startedFor(screen, screen.findViewById(R.id.add_new_file));
        assertEquals(AudioEffects.class.getName(), list.getComponent().getClassName());
        assertFalse(list.hasExtra("ARG_EFFECT"));
        AudioEffects effects = Robolectric.buildActivity(AudioEffects.class, list).setup().get();
        // Choosing the effect starts its editor for a result.
        effects.onEffectClicked(id);
        Intent started = shadowOf(effects).getNextStartedActivityForResult().intent;
        Activity editor = build(started);
        set.accept(editor);
        // Waiting until the editor finishes means its result code and data are set.
        TestHost.waitFor(editor::isFinishing);
        // Results go up by hand: editor to AudioEffects first, since AudioEffects' own result
        // comes from it, then AudioEffects to the screen; the other order would hand the screen an
        // unset result.
        shadowOf(effects).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(screen).receiveResult(list, shadowOf(effects).getResultCode(), shadowOf(effects).getResultIntent());
        // The editor's intent, for comparing with the one a row's edit opens.
        return started;
    }

    /** The row's edit opens AudioEffects straight into the layer's editor: that editor's intent. */
    private static Intent editorOpenedByEdit(EffectsActivity screen, int position) {
        // AudioEffects built from the edit intent goes straight to the layer's editor, whose
        // intent carries the stored values.
        Intent edit = startedFor(screen, row(screen, position).findViewById(R.id.edit_effect));
        AudioEffects effects = Robolectric.buildActivity(AudioEffects.class, edit).setup().get();
        return shadowOf(effects).getNextStartedActivityForResult().intent;
    }

    /** AudioEffects hands this result back to the footer's request. */
    private static void handBack(EffectsActivity screen, String json) {
        // The click registers the request so receiveResult can match it; the JSON travels as the
        // result's data URI.
        Intent list = startedFor(screen, screen.findViewById(R.id.add_new_file));
        shadowOf(screen).receiveResult(list, Activity.RESULT_OK, new Intent().setData(Uri.parse(json.replace('\'', '"'))));
        // Idling lets the screen rebuild its list and preview command.
        ShadowLooper.idleMainLooper();
    }

    /** Applies through the save dialog under this name and runs the conversion: its one job. */
    private static FFmpegProcess apply(EffectsActivity screen, String name) {
        click(screen.findViewById(R.id.apply));
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.file_name)).setText(name);
        click(save.findViewById(R.id.done_action));
        FFmpegProcess[] jobs = TestHost.runConversion(screen);
        // Exactly one job, and its output must exist.
        assertEquals(1, jobs.length);
        assertTrue(new File(jobs[0].outPath).isFile());
        return jobs[0];
    }

    private long duration(String path) {
        return FmpegMgr.getInstance(app).getInfo(new ClipItem(path)).durationInMilli;
    }

    private static void setTime(FragmentActivity cutter, int rowId, String seconds) {
        click(cutter.findViewById(rowId));
        // Clicking a time row opens a DialogFragment under this tag; its seconds field is filled
        // and confirmed.
        Dialog time = ((DialogFragment) cutter.getSupportFragmentManager().findFragmentByTag("AudTrimTimeSetDialog")).getDialog();
        ((EditText) time.findViewById(R.id.ss_value)).setText(seconds);
        click(time.findViewById(R.id.btn_ok));
    }

    /** Long-presses the row, as the list's own long click starts a drag, and moves it by rows. */
    private static void drag(EffectsActivity screen, int position, float rows) {
        ListView list = list(screen);
        View row = row(screen, position);
        // The row's centre in list coordinates, since getTop is relative to the list.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second of looper time lets the long click fire and start the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each a tenth of the distance, idling between them so the list reacts to
            // each; all events share time t.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * rows * i / 10, 0));
            ShadowLooper.idleMainLooper();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + row.getHeight() * rows, 0));
        // Lets work the drop posted with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private EffectsActivity open(File file) {
        // As MediaPickActivity.onMediaClicked opens its target with the picked file.
        Intent intent = new Intent(app, EffectsActivity.class).setData(Uri.parse(file.getPath())).putExtra("ARG_RETURN_DATA", true);
        EffectsActivity screen = Robolectric.buildActivity(EffectsActivity.class, intent).setup().get();
        AudioPreview preview = screen.findViewById(R.id.audio_preview);
        TestHost.waitFor(() -> preview.getEndSeek() > 0 || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return screen;
    }

    private static Intent startedFor(Activity screen, View view) {
        click(view);
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // click started.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Activity build(Intent intent) {
        try {
            // The activity class is read from the intent's component; idling runs what setup
            // posted.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.effects);
    }

    private static View row(Activity screen, int position) {
        ListView list = list(screen);
        // setSelection scrolls the row into view; ListView only has children for visible rows, so
        // the index is taken relative to the first visible one.
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The -filter:a of the command the screen handed to its preview, or null if it removed it. */
    private static String previewFilter(EffectsActivity screen) throws Exception {
        // AudioPreview's private field holding the command it runs for the preview.
        Field field = AudioPreview.class.getDeclaredField("mCommandToUse");
        field.setAccessible(true);
        Command command = (Command) field.get(screen.findViewById(R.id.audio_preview));
        if (command == null) return null;
        List<?> args = command.getCommand();
        // The argument after -filter:a is the chain.
        return (String) args.get(args.indexOf("-filter:a") + 1);
    }

    private static void type(Activity a, int id, String value) {
        type((EditText) a.findViewById(id), value);
    }

    private static void type(EditText field, String value) {
        // Focus is taken and dropped around the text, as when a user types and moves on.
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
    }

    private static EditText channel(Activity a, int index) {
        // Each child of channels is one channel's row, with its own delay field.
        return ((ViewGroup) a.findViewById(R.id.channels)).getChildAt(index).findViewById(R.id.delay_value);
    }

    private static void seek(Activity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void assertText(Activity a, int id, String value) {
        assertEquals(value, text(a.getWindow().getDecorView(), id));
    }

    private static void click(View view) {
        // Unlike EditScreens.click, this fails unless a click listener handled the click.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }
}
