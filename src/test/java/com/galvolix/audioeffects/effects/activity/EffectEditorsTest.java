/*
 * Opens single effect editors straight from their own start intents, without the effects list, to
 * test edge cases of launch values. A value outside an effect's range is replaced by that effect's
 * default while the other values in the same intent are kept. The equalizer drops bands that reach
 * half the sample rate, and it still accepts a preset after an interrupted drag.
 */
package com.galvolix.audioeffects.effects.activity;

import static com.galvolix.audioeffects.effects.activity.AudioEffectsTest.SONG;
import static com.galvolix.audioeffects.effects.activity.AudioEffectsTest.assertText;
import static com.galvolix.audioeffects.effects.activity.AudioEffectsTest.channel;
import static com.galvolix.audioeffects.effects.activity.AudioEffectsTest.filterOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.galvolix.audioeffects.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EffectEditorsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling after setup lets posted work run, so the views show their final values before any
     * assertion.
     */
    private Activity open(Class<? extends Activity> editor, Intent intent) {
        Activity activity = Robolectric.buildActivity(editor, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void launchValuesOutsideTheirRangeFallBackToTheDefaults() {
        // 25 dB is expected to fall outside the amplify range and show the default 0.0 dB; in the
        // same way, speed 300 falls back to 100 %.
        assertText(open(AmplifyEffectActivity.class, AmplifyEffectActivity.getStartIntent(app, SONG, 60000, 25f, true)),
                R.id.amplify_value, "0.0 dB");
        assertText(open(SpeedEffectActivity.class, SpeedEffectActivity.getStartIntent(app, SONG, 60000, 300, true)),
                R.id.speed_value, "100 %");
        // Fade-in 30 is rejected and shows 0s, while fade-out 3 is kept.
        Activity fade = open(FadeActivity.class, FadeActivity.getStartIntent(app, SONG, 60000, true, 30, true, 3, true));
        assertText(fade, R.id.fadein_time_txt, "0s");
        assertText(fade, R.id.fadeout_time_txt, "3s");
        // Only the 7 s channel falls back to 0.00; the 0.5 s channel keeps its value.
        Activity delay = open(DelayEffectActivity.class, DelayEffectActivity.getStartIntent(app, SONG, 60000, 2, new float[]{7f, 0.5f}, true));
        assertEquals("0.00", channel(delay, 0).getText().toString());
        assertEquals("0.50", channel(delay, 1).getText().toString());
        // An echo delay of 6 falls back to 0.40, and the decay 0.25 is kept.
        Activity echo = open(EchoEffectActivity.class, EchoEffectActivity.getStartIntent(app, SONG, 60000, 6f, 0.25f, true));
        assertText(echo, R.id.delay_value, "0.40");
        assertText(echo, R.id.loud_value, "0.25");
    }

    @Test
    public void equalizerDropsBandsFromHalfTheRateAndKeepsAPresetPickedAfterACancelledDrag() throws Exception {
        Activity editor = open(EqualizeEffectActivity.class,
                EqualizeEffectActivity.getStartIntent(app, SONG, 60000, 8000, null, null, 0, true));
        // At 8000 Hz, half the rate is 4000, so the filter's last band is 2000 Hz, at gain 0.0
        // since no preset or gains were passed.
        assertTrue(filterOf(editor).endsWith(",equalizer=2000.0:width_type=o:width=1:g=0.0"));

        ViewGroup bar = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.equalizer_bands)).getChildAt(0);
        View seek = bar.findViewById(R.id.equalizer_seek);
        long now = SystemClock.uptimeMillis();
        // A touch that goes down on the first band's seek bar and is then cancelled rather than
        // lifted must not stop the later preset choice from sticking.
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, seek.getHeight() / 2f, 0));
        Spinner presets = editor.findViewById(R.id.spinner_equalizer_presets);
        presets.setSelection(13);
        ShadowLooper.idleMainLooper();
        assertEquals("Rock", presets.getSelectedItem());
    }
}
