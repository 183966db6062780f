/*
 * Saves effect settings as named presets and reads them back through PresetsActivity, with
 * PresetsPreference as the store both screens share. The echo test walks the save dialog,
 * including a rejected empty name, then loads the preset after a reset and deletes it from the
 * manager. The equalizer test saves presets in one editor, opens a second one, deletes a preset in
 * the manager and checks the second editor's preset list and loaded values. Results from
 * PresetsActivity reach the editor by hand through receiveResult.
 */
package com.galvolix.audioeffects.effects.activity;

import static com.galvolix.audioeffects.effects.activity.AudioEffectsTest.assertText;
import static com.galvolix.audioeffects.effects.activity.AudioEffectsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.effects.helper.PresetsPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PresetsActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The store keeps the first Context it is given: let it take this test's application.
        Field store = PresetsPreference.class.getDeclaredField("sInstance");
        store.setAccessible(true);
        // sInstance is static, so set takes null as the target object; clearing it keeps one
        // test's store out of the next.
        store.set(null, null);
    }

    @Test
    public void savesAPresetLoadsItBackAndDeletesIt() {
        EchoEffectActivity editor = Robolectric.buildActivity(EchoEffectActivity.class,
                EchoEffectActivity.getStartIntent(app, AudioEffectsTest.SONG, 60000, 0.5f, 0.25f, true)).setup().get();
        type(editor, R.id.delay_value, "1.5");
        type(editor, R.id.loud_value, "0.75");

        editor.findViewById(R.id.save_preset).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing save while the name field is still empty must keep the dialog open, show the
        // name prompt as a toast and store nothing under "echo".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.audeffect_set_preset_name_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(PresetsPreference.from(app).getPresetsNameFor("echo").isEmpty());
        ((EditText) dialog.findViewById(R.id.preset)).setText("Slow");
        // Once a name is given, the same button closes the dialog and confirms the save.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.audeffect_preset_save_success), ShadowToast.getTextOfLatestToast());

        // Reset brings the delay back to its default 0.40, so the later 1.50 can only come from
        // the preset.
        editor.findViewById(R.id.reset).performClick();
        assertText(editor, R.id.delay_value, "0.40");
        editor.findViewById(R.id.load_presets).performClick();
        // Load presets starts PresetsActivity for a result, and the manager is built from that
        // captured intent.
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        PresetsActivity presets = Robolectric.buildActivity(PresetsActivity.class, started).setup().get();
        ListView list = presets.findViewById(R.id.presets);
        assertEquals(1, list.getCount());
        // Picking the only row finishes the manager; its result, handed back to the editor, fills
        // in both values with two decimals.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(presets.isFinishing());
        shadowOf(editor).receiveResult(started, shadowOf(presets).getResultCode(), shadowOf(presets).getResultIntent());
        assertText(editor, R.id.delay_value, "1.50");
        assertText(editor, R.id.loud_value, "0.75");

        // The manager is opened again from the same intent to test deleting.
        presets = Robolectric.buildActivity(PresetsActivity.class, started).setup().get();
        list = presets.findViewById(R.id.presets);
        // Deleting asks for confirmation first; idling afterwards lets the list refresh and the
        // empty view appear.
        list.getChildAt(0).findViewById(R.id.delete_preset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PresetsPreference.from(app).getPresetsNameFor("echo").isEmpty());
        assertEquals(View.VISIBLE, presets.findViewById(R.id.no_presets).getVisibility());
        // The result the manager holds after a delete carries EXTRA_SHOULD_SYNC set to true.
        assertTrue(shadowOf(presets).getResultIntent().getBooleanExtra("EXTRA_SHOULD_SYNC", false));
    }

    @Test
    public void equalizerLoadsAPresetOfAnEarlierSessionOnceTheManagerHasDeletedAnother() {
        // 20000 is the sample rate passed in, with preset and gains null and preamp 0.
        Intent intent = EqualizeEffectActivity.getStartIntent(app, AudioEffectsTest.SONG, 60000, 20000, null, null, 0f, true);
        EqualizeEffectActivity earlier = Robolectric.buildActivity(EqualizeEffectActivity.class, intent).setup().get();
        ((Spinner) earlier.findViewById(R.id.spinner_equalizer_presets)).setSelection(13);
        ShadowLooper.idleMainLooper();
        // The preamp text of "Rock", saved under both names, is what loading "Mine" must later
        // restore.
        String saved = ((TextView) earlier.findViewById(R.id.preamp_value)).getText().toString();
        for (String name : new String[]{"Mine", "Other"}) {
            earlier.findViewById(R.id.save_preset).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.preset)).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }

        EqualizeEffectActivity editor = Robolectric.buildActivity(EqualizeEffectActivity.class, intent).setup().get();
        // The second editor starts from the intent's preamp 0, so its text must differ before any
        // preset is loaded.
        assertFalse(saved.equals(((TextView) editor.findViewById(R.id.preamp_value)).getText().toString()));
        editor.findViewById(R.id.load_presets).performClick();
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        PresetsActivity presets = Robolectric.buildActivity(PresetsActivity.class, started).setup().get();
        ListView list = presets.findViewById(R.id.presets);
        // Row 1 is expected to be "Other", since the loop below checks that it is gone while
        // "Mine" stays.
        list.getChildAt(1).findViewById(R.id.delete_preset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // finish() ends the manager as leaving it would, and its result, carrying the sync flag
        // set by the delete, is passed to the editor.
        presets.finish();
        shadowOf(editor).receiveResult(started, shadowOf(presets).getResultCode(), shadowOf(presets).getResultIntent());

        // The list now holds the stored presets: "Mine" is there, the deleted one is not.
        Spinner spinner = editor.findViewById(R.id.spinner_equalizer_presets);
        int mine = -1;
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("Mine".equals(spinner.getItemAtPosition(i))) mine = i;
            assertFalse("Other".equals(spinner.getItemAtPosition(i)));
        }
        // Choosing "Mine" must load into this editor a preset that an earlier editor saved.
        spinner.setSelection(mine);
        ShadowLooper.idleMainLooper();
        assertText(editor, R.id.preamp_value, saved);
    }
}
