/*
 * Drives the effects list the way the effects screen does, with one Case per effect type. The list
 * is launched with the host's defaults and the effect's row is clicked. The editor is built from
 * the captured intent and filled in, and its -filter:a preview string is checked. Done sends the
 * result back to the list, and the returned JSON is parsed into a Layer. The layer's values are
 * then fed back through the intent builder with a direct launch id, and the reopened editor must
 * show them; a second test checks how each launch mode handles a cancelled editor.
 */
package com.galvolix.audioeffects.effects.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.audioeffects.R;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.AmplifyLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.BassLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.ChorusLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.DelayLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.EchoLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.EqualizeLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.FadeLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.FlangerLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.Layer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.PitchLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.SpeedLayer;
import com.lannoza.ringtonecutterandaudiojoiner.model.effectslayers.TrebleLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * AudioEffects driven as the effects screen drives it: every layer type added from the list, its
 * result parsed by the layer class, then opened again for editing with the layer's values.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEffectsTest {
    /**
     * Registered with ShadowMediaPlayer as a 60 s source and also passed to the builder and to
     * trim, so the registered duration and the launched song name the same file.
     */
    static final String SONG = "/storage/emulated/0/Music/song.mp3";
    /**
     * Output folder passed to trim in withDefaults; no test here looks at files in it.
     */
    static final String TRIM_DIR = "/data/trim";

    /** One effect: how the user sets it, what the layer holds, how the host re-sends the layer. */
    static class Case {
        /**
         * The effect's list position plus one: the clicked row is at adapter position id - 1, and
         * the same number is the layer id given to withDefaults and launch.
         */
        final int id;
        /**
         * Expected -filter:a value once set has run, or null for the equalizer, whose long string
         * is checked only by its prefix.
         */
        final String filter;
        /**
         * Fills in the editor as a user would, before the filter is read and Done is pressed.
         */
        final Consumer<Activity> set;
        /**
         * Asserts the values of the Layer parsed from the list's result JSON.
         */
        final Consumer<Layer> check;
        /**
         * Copies the layer's values into a fresh builder, the way a host hands an existing layer
         * back for editing.
         */
        final BiConsumer<AudioEffects.IntentBuilder, Layer> resend;
        /**
         * Asserts what the editor reopened from the resent values displays.
         */
        final Consumer<Activity> shown;

        Case(int id, String filter, Consumer<Activity> set, Consumer<Layer> check,
             BiConsumer<AudioEffects.IntentBuilder, Layer> resend, Consumer<Activity> shown) {
            this.id = id;
            this.filter = filter;
            this.set = set;
            this.check = check;
            this.resend = resend;
            this.shown = shown;
        }
    }

    /**
     * Runs every Case through both the add path and the edit path; the first failing assertion
     * ends the loop, so later cases are then not reached.
     */
    @Test
    public void addsEachEffectAsALayerAndReopensItWithTheLayerValues() throws Exception {
        List<Case> cases = new ArrayList<>();
        // Echo: 0.25 s typed for delay becomes 250.0 ms in aecho, and the decay 0.5 is shown again
        // as "0.50".
        cases.add(new Case(2, "atrim=0.0:30.0,aecho=1.0:1.0:250.0:0.5",
                e -> { type(e, R.id.delay_value, "0.25"); type(e, R.id.loud_value, "0.5"); },
                l -> { assertEquals(0.25f, ((EchoLayer) l).getDelayInSeconds(), 1e-6); assertEquals(0.5f, ((EchoLayer) l).getDecay(), 1e-6); },
                (b, l) -> b.echo(l.isEnabled(), ((EchoLayer) l).getDelayInSeconds(), ((EchoLayer) l).getDecay()),
                e -> { assertText(e, R.id.delay_value, "0.25"); assertText(e, R.id.loud_value, "0.50"); }));
        // Bass: progress 25 is expected to give gain 5, which appears both in the filter and in
        // the layer.
        cases.add(new Case(8, "atrim=0.0:30.0,bass=frequency=100:width_type=o:gain=5",
                e -> seek(e, R.id.bass_seek, 25),
                l -> assertEquals(5, ((BassLayer) l).getBassGain()),
                (b, l) -> b.bass(l.isEnabled(), ((BassLayer) l).getBassGain()),
                e -> assertText(e, R.id.bass_value, "5")));
        // Treble: progress 10 is expected to give gain -10.
        cases.add(new Case(9, "atrim=0.0:30.0,treble=frequency=10000:width_type=o:gain=-10",
                e -> seek(e, R.id.treble_seek, 10),
                l -> assertEquals(-10, ((TrebleLayer) l).getTrebleGain()),
                (b, l) -> b.treble(l.isEnabled(), ((TrebleLayer) l).getTrebleGain()),
                e -> assertText(e, R.id.treble_value, "-10")));
        // Speed: progress 100 is expected to give 150, shown as "150 %" and sent to atempo as 1.5.
        cases.add(new Case(4, "atrim=0.0:30.0,atempo=1.5",
                e -> seek(e, R.id.speed_seek, 100),
                l -> assertEquals(150, ((SpeedLayer) l).getSpeed()),
                (b, l) -> b.speed(l.isEnabled(), ((SpeedLayer) l).getSpeed()),
                e -> assertText(e, R.id.speed_value, "150 %")));
        // Pitch: 2.5 typed gives asetrate=2500.0; the layer's main frequency 44.1 is the value
        // withDefaults passes to pitch for the list launch.
        cases.add(new Case(7, "atrim=0.0:30.0,asetrate=2500.0",
                e -> type(e, R.id.pitch_value, "2.5"),
                l -> { assertEquals(2.5f, ((PitchLayer) l).getPitchFrequency(), 1e-6); assertEquals(44.1f, ((PitchLayer) l).getMainFrequency(), 1e-4); },
                (b, l) -> b.pitch(l.isEnabled(), ((PitchLayer) l).getPitchFrequency(), ((PitchLayer) l).getMainFrequency()),
                e -> assertText(e, R.id.pitch_value, "2.5")));
        // Fade: both checkboxes are toggled on before their seek bars move; the fade-out start
        // 25.0 is the 30 s preview end minus the 5 s duration.
        cases.add(new Case(6, "atrim=0.0:30.0,afade=t=in:st=0.0:d=3,afade=t=out:st=25.0:d=5",
                e -> { e.findViewById(R.id.fadein_chk_toggle).performClick(); seek(e, R.id.seek_fadein, 3);
                    e.findViewById(R.id.fadeout_chk_toggle).performClick(); seek(e, R.id.seek_fadeout, 5); },
                l -> { FadeLayer f = (FadeLayer) l; assertTrue(f.isFadeIn() && f.isFadeOut());
                    assertEquals(3f, f.getFadeInDurationInSeconds(), 0); assertEquals(5f, f.getFadeOutDurationInSeconds(), 0); },
                (b, l) -> { FadeLayer f = (FadeLayer) l;
                    // The layer holds the durations as floats while the builder's fade takes ints,
                    // hence the casts.
                    b.fade(l.isEnabled(), f.isFadeIn(), (int) f.getFadeInDurationInSeconds(), f.isFadeOut(), (int) f.getFadeOutDurationInSeconds()); },
                e -> { assertTrue(((CheckBox) e.findViewById(R.id.chk_fadein)).isChecked());
                    assertText(e, R.id.fadein_time_txt, "3s"); assertText(e, R.id.fadeout_time_txt, "5s"); }));
        // Amplify: progress 250 is expected as 5.0 dB, and clicking the parent of the enable
        // switch turns the effect off, which the layer and the reopened switch must both reflect.
        cases.add(new Case(3, "atrim=0.0:30.5,volume=5.0dB",
                e -> { seek(e, R.id.amplify_seek, 250); ((ViewGroup) e.findViewById(R.id.sw_toggle_enable_effect).getParent()).performClick(); },
                l -> { assertEquals(5f, ((AmplifyLayer) l).getAmplify(), 1e-6); assertFalse(l.isEnabled()); },
                (b, l) -> b.amplify(l.isEnabled(), ((AmplifyLayer) l).getAmplify()),
                e -> { assertText(e, R.id.amplify_value, "5.0 dB"); assertFalse(((SwitchCompat) e.findViewById(R.id.sw_toggle_enable_effect)).isChecked()); }));
        // Delay: the two channel rows come from the default delay(true, 2) and take seconds, while
        // the filter lists milliseconds per channel joined by "|", so 0.5 becomes 500 and 1.25
        // becomes 1250.
        cases.add(new Case(5, "atrim=0.0:30.0,adelay=500|1250",
                e -> { type(channel(e, 0), "0.5"); type(channel(e, 1), "1.25"); },
                l -> { DelayLayer d = (DelayLayer) l; assertEquals(2, d.getChannelsCount());
                    assertEquals(500f, d.getDelayForChannelInMs(0), 1e-3); assertEquals(1250f, d.getDelayForChannelInMs(1), 1e-3); },
                (b, l) -> b.delay(l.isEnabled(), ((DelayLayer) l).getChannelsCount(), ((DelayLayer) l).getDelaysInSeconds()),
                e -> { assertEquals("0.50", channel(e, 0).getText().toString()); assertEquals("1.25", channel(e, 1).getText().toString()); }));
        // Chorus: each typed field is checked in the filter, in the layer and, with two decimals,
        // in the reopened editor.
        cases.add(new Case(11, "atrim=0.0:30.0,chorus=1.0:1.0:50.5:0.25:0.5:2.5",
                e -> { type(e, R.id.delay_value, "50.5"); type(e, R.id.depth_value, "2.5"); type(e, R.id.rate_value, "0.5"); type(e, R.id.loud_value, "0.25"); },
                l -> { ChorusLayer c = (ChorusLayer) l; assertEquals(50.5f, c.getDelayInMs(), 1e-4); assertEquals(2.5f, c.getDepth(), 1e-6);
                    assertEquals(0.5f, c.getRate(), 1e-6); assertEquals(0.25f, c.getDecay(), 1e-6); },
                (b, l) -> { ChorusLayer c = (ChorusLayer) l; b.chorus(l.isEnabled(), c.getDelayInMs(), c.getRate(), c.getDepth(), c.getDecay()); },
                e -> { assertText(e, R.id.delay_value, "50.50"); assertText(e, R.id.depth_value, "2.50");
                    assertText(e, R.id.rate_value, "0.50"); assertText(e, R.id.loud_value, "0.25"); }));
        // Flanger: the filter lists the six values in its own order; on reopening, delay and depth
        // show two decimals while rate and phase keep their typed form.
        cases.add(new Case(12, "atrim=0.0:30.0,flanger=2.5:1.5:-20:50:1.5:sinusoidal:75:linear",
                e -> { type(e, R.id.delay_value, "2.5"); type(e, R.id.depth_value, "1.5"); type(e, R.id.mix_value, "50");
                    type(e, R.id.rate_value, "1.5"); type(e, R.id.phase_value, "75"); type(e, R.id.feedback_value, "-20"); },
                l -> { FlangerLayer f = (FlangerLayer) l; assertEquals(2.5f, f.getDelayInMs(), 1e-6); assertEquals(1.5f, f.getDepth(), 1e-6);
                    assertEquals(50, f.getMix()); assertEquals(1.5f, f.getRate(), 1e-6); assertEquals(75, f.getPhase()); assertEquals(-20, f.getFeedback()); },
                (b, l) -> { FlangerLayer f = (FlangerLayer) l;
                    b.flanger(l.isEnabled(), f.getDelayInMs(), f.getDepth(), f.getFeedback(), f.getMix(), f.getRate(), f.getPhase()); },
                e -> { assertText(e, R.id.delay_value, "2.50"); assertText(e, R.id.depth_value, "1.50"); assertText(e, R.id.mix_value, "50");
                    assertText(e, R.id.rate_value, "1.5"); assertText(e, R.id.phase_value, "75"); assertText(e, R.id.feedback_value, "-20"); }));
        // Earwax has no value to set, so only the enable toggle is exercised; turning it off must
        // leave the reopened switch unchecked.
        cases.add(new Case(10, "atrim=0.0:30.0,aresample=44100,earwax",
                e -> e.findViewById(R.id.toggle).performClick(),
                l -> assertFalse(l.isEnabled()),
                (b, l) -> b.earwax(l.isEnabled()),
                e -> assertFalse(((SwitchCompat) e.findViewById(R.id.sw_toggle_enable_effect)).isChecked())));
        // Equalizer: spinner position 13 is expected to be "Rock", whose preamp and band gains are
        // checked in the layer; idling the looper lets the selection callback run.
        cases.add(new Case(13, null,
                e -> { ((Spinner) e.findViewById(R.id.spinner_equalizer_presets)).setSelection(13); ShadowLooper.idleMainLooper(); },
                l -> { EqualizeLayer q = (EqualizeLayer) l; assertEquals("Rock", q.getPreset()); assertEquals(5f, q.getPreamp(), 1e-4);
                    assertEquals(8f, (Float) q.getBands().get(31f), 1e-4); assertEquals(11.2f, (Float) q.getBands().get(16000f), 1e-4); },
                (b, l) -> { EqualizeLayer q = (EqualizeLayer) l; List<Float> keys = new ArrayList<>(((Map<Float, Float>) q.getBands()).keySet());
                    Collections.sort(keys); float[] gains = new float[keys.size()];
                    for (int i = 0; i < gains.length; i++) gains[i] = (Float) q.getBands().get(keys.get(i));
                    b.equalize(l.isEnabled(), 44100, q.getPreset(), q.getPreamp(), gains); },
                e -> { assertEquals("Rock", ((Spinner) e.findViewById(R.id.spinner_equalizer_presets)).getSelectedItem());
                    assertText(e, R.id.preamp_value, "5.0 dB"); }));

        // The song plays for 60 s, so each preview covers its first 30 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(SONG)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (Case c : cases) {
            // Added from the footer: the list opens with the host's defaults and no effect chosen.
            AudioEffects list = launch(withDefaults(builder(), -1));
            RecyclerView effects = list.findViewById(R.id.recycler_view);
            // Scrolling first lays the row out; findViewHolderForAdapterPosition returns null for
            // a position that has no bound view.
            effects.scrollToPosition(c.id - 1);
            ShadowLooper.idleMainLooper();
            effects.findViewHolderForAdapterPosition(c.id - 1).itemView.performClick();
            ShadowLooper.idleMainLooper();
            // Robolectric records the started intent instead of launching it; the editor class is
            // read from that intent and built with it.
            Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
            Activity editor = Robolectric.buildActivity(editorClass(started), started).setup().get();
            ShadowLooper.idleMainLooper();
            c.set.accept(editor);
            if (c.filter != null) assertEquals(c.filter, filterOf(editor));
            else assertTrue(filterOf(editor).startsWith("atrim=0.0:30.0,volume=5.0dB,equalizer=31.0:width_type=o:width=1:g=8.0,"));
            // Done must both finish the editor and set its result, which is then handed to the
            // list as if the editor had returned.
            editor.findViewById(R.id.done_action).performClick();
            assertTrue(editor.isFinishing());
            shadowOf(list).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            // The list passes the editor's reply on as its own result, with the layer as a JSON
            // string in the data URI.
            assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
            JSONObject json = new JSONObject(shadowOf(list).getResultIntent().getDataString());
            // The "effect" key names the layer type that createFrom builds from the rest of the
            // JSON.
            Layer layer = Layer.createFrom(json.getString("effect"), json);
            c.check.accept(layer);

            // Edited from the layer list: the layer's values go back in and its editor opens at once.
            AudioEffects.IntentBuilder again = builder();
            // resend fills the builder before withDefaults runs, and withDefaults then leaves out
            // the default for this id so it does not join the resent values.
            c.resend.accept(again, layer);
            // launch(c.id) makes the list start that effect's editor straight away instead of
            // waiting for a click.
            AudioEffects edit = launch(withDefaults(again, c.id).launch(c.id));
            Intent reopened = shadowOf(edit).getNextStartedActivityForResult().intent;
            // The add path and the edit path must open the same editor class for the effect.
            assertEquals(started.getComponent(), reopened.getComponent());
            Activity shown = Robolectric.buildActivity(editorClass(reopened), reopened).setup().get();
            ShadowLooper.idleMainLooper();
            c.shown.accept(shown);
        }
    }

    /**
     * With launch(8), a cancelled editor finishes the screen with RESULT_CANCELED; opened as a
     * list and clicked through onEffectClicked, the same cancel leaves it open.
     */
    @Test
    public void editorClosedWithoutDoneClosesADirectLaunchButNotTheList() {
        AudioEffects edit = launch(withDefaults(builder().bass(true, 3), 8).launch(8));
        Intent started = shadowOf(edit).getNextStartedActivityForResult().intent;
        // A null data intent with RESULT_CANCELED is the reply of an editor closed without Done.
        shadowOf(edit).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        AudioEffects list = launch(withDefaults(builder(), -1));
        list.onEffectClicked(8);
        started = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertFalse(list.isFinishing());
    }

    /**
     * Every test starts from the same song and its 60000 ms length.
     */
    static AudioEffects.IntentBuilder builder() {
        return AudioEffects.IntentBuilder.with(RuntimeEnvironment.getApplication(), SONG, 60000);
    }

    /** The defaults the effects screen adds for the types that have no layer yet (44.1 kHz stereo). */
    static AudioEffects.IntentBuilder withDefaults(AudioEffects.IntentBuilder b, int layerId) {
        // The id of the layer being edited skips its own default, so only the values resend put in
        // reach the builder for that type; ids 5, 13 and 7 are delay, equalizer and pitch.
        if (layerId != 5) b.delay(true, 2);
        if (layerId != 13) b.equalize(true, 44100, null, 0, null);
        if (layerId != 7) b.pitch(true, -1, 44.1f);
        // trim gets -1 for both bounds; the previews in the cases still run from 0.0 to 30.0.
        return b.trim(-1, -1, SONG, TRIM_DIR);
    }

    static AudioEffects launch(AudioEffects.IntentBuilder b) {
        // setup() runs create, start and resume, so the list has handled its intent, and for a
        // launch id has started its editor, before it is returned.
        return Robolectric.buildActivity(AudioEffects.class, b.create()).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> editorClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The -filter:a value of the command the editor hands to its preview. */
    static String filterOf(Activity editor) throws Exception {
        // getDeclaredMethod looks only at the editor's own class, so each editor must declare
        // getTestCommand itself; setAccessible allows the call even if the method is not public.
        Method m = editor.getClass().getDeclaredMethod("getTestCommand");
        m.setAccessible(true);
        List<?> command = ((Command) m.invoke(editor)).getCommand();
        // The filter is the element that follows the -filter:a flag in the command list.
        return (String) command.get(command.indexOf("-filter:a") + 1);
    }

    static void type(Activity a, int id, String text) {
        type((EditText) a.findViewById(id), text);
    }

    static void type(EditText field, String text) {
        // Focusing before setText and clearing focus after it mimics a user's edit, so any
        // handling tied to the field losing focus runs too.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    static EditText channel(Activity a, int index) {
        // Each delay channel is a row inside the channels container, with its own delay_value
        // field found within that row.
        return ((ViewGroup) a.findViewById(R.id.channels)).getChildAt(index).findViewById(R.id.delay_value);
    }

    static void seek(Activity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
    }

    static void assertText(Activity a, int id, String text) {
        assertEquals(text, ((TextView) a.findViewById(id)).getText().toString());
    }
}
