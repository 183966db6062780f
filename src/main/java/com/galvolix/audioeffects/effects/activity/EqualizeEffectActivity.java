/*
 * Lets the user shape an equalizer over a fixed set of frequency bands plus a preamp, hear the
 * result on a trimmed preview and return the settings as JSON. handleIntent builds one
 * EqualizerBar per band, then the preset list: built-in titles, then saved or incoming names, with
 * "New" always last. mBands maps each name to a Float[] holding the preamp at index 0 and the band
 * gains after it. Each change to the switch, preview range, a bar, the preamp or the preset calls
 * sendCommand, which rebuilds the preview command. The views found in initViews must exist before
 * handleIntent runs, since it uses all of them.
 */
package com.galvolix.audioeffects.effects.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.galvolix.audioeffects.effects.helper.EffectsLogger;
import com.galvolix.audioeffects.effects.helper.EqualizerPresets;
import com.galvolix.audioeffects.effects.helper.PresetsPreference;
import com.galvolix.audioeffects.effects.widget.EqualizeVerticalSeekBar;
import com.galvolix.audioeffects.effects.widget.EqualizerBar;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EqualizeEffectActivity extends EffectBaseActivity {

    /**
     * When unchecked, sendCommand removes the preview command instead of building one.
     */
    SwitchCompat mSWEnableEqualize;
    AppCompatSpinner mSpinnerPresets;
    LinearLayout mEqualizerBands;

    AudioPreview mAudioPreview;

    /**
     * Spinner titles in display order; "New" is kept last, so size() - 1 is its index, and other
     * names are inserted at indexOf("New").
     */
    private List mPresets;
    /**
     * Preset name to Float[] of length band count + 1: preamp dB at index 0, then gain of bar i at
     * index i + 1.
     */
    private HashMap mBands;

    /**
     * True while the sliders hold user edits rather than a preset's values, so that selecting
     * "New" keeps them instead of loading zeros.
     */
    private boolean mNewPreset = false;

    EqualizeVerticalSeekBar mPreampSeek;
    TextView mPreampTxt;

    /**
     * Bands at or above half of this value are left out of the filter; handleIntent replaces the
     * default.
     */
    private float mMaxFrequency = 8 * 1000L;

    /**
     * Every change refreshes the preview, but only a change reported as coming from the user
     * switches the spinner to "New".
     */
    private EqualizerBar.OnEqualizerBarChangeListener mOnEqualizerBarChangeListener = new EqualizerBar.OnEqualizerBarChangeListener() {
        @Override
        public void onProgressChanged(EqualizerBar bar, float value, boolean fromUser) {
            sendCommand();

            if (!fromUser) return;

            mNewPreset = true;
            // mNewPreset is set first so that the resulting selection of "New" reaches
            // onPresetSelected with the flag on and keeps the edited values.
            mSpinnerPresets.setSelection(mPresets.size() - 1);
        }
    };


    /**
     * handleIntent reads these extras back; a bands array whose length differs from
     * EqualizerPresets.getBandCount() is ignored, and a preamp or gain outside -20..20 becomes 0.
     */
    public static Intent getStartIntent(Context context,
                                        String file,
                                        long totalDuration,
                                        float maxFrequency,
                                        String equalizePreset,
                                        float[] equalizeBands,
                                        float equalizePreamp,
                                        boolean equalizeEnabled) {
        return new Intent(context, EqualizeEffectActivity.class)
                .putExtra("ARG_PATH", file)
                .putExtra("ARG_TOTAL_DURATION", totalDuration)
                .putExtra("ARG_MAX_FREQUENCY", maxFrequency)
                .putExtra("ARG_EQUALIZE_PRESET", equalizePreset)
                .putExtra("ARG_EQUALIZE_BANDS", equalizeBands)
                .putExtra("ARG_EQUALIZE_PREAMP", equalizePreamp)
                .putExtra("ARG_EQUALIZE_ENABLED", equalizeEnabled);
    }

    /**
     * The adapter is built over the current mPresets object, so after mPresets is replaced a new
     * adapter is needed; a negative selection leaves the spinner's position unchanged.
     */
    private void initSpinner(int selection) {
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(
                this, R.layout.grey_spinner_checked_text_view_item,
                mPresets);

        mSpinnerPresets.setAdapter(spinnerArrayAdapter);
        if (selection >= 0) {
            mSpinnerPresets.setSelection(selection, false);
        }
    }

    /**
     * Loads the named preset into the preamp and bars by position: vals[0] to the preamp, vals[i +
     * 1] to bar i. Picking "New" with no pending edits applies its zeros, so every slider goes to
     * 0 dB.
     */
    private void onPresetSelected(String name) {
        if (TextUtils.equals(name, "New") && mNewPreset) {
            // Keep current setting
        } else {
            EffectsLogger.i( "SetChecked= true","onPresetSelected");
            final Float[] vals = (Float[]) mBands.get(name);
            mPreampSeek.setProgress(EqualizerPresets.dBToProgress(vals[0]));
            mPreampTxt.setText(String.format(Locale.US, "%.1f dB", vals[0]));

            for (int i = 0; i < mEqualizerBands.getChildCount(); ++i) {
                EqualizerBar bar = (EqualizerBar) mEqualizerBands.getChildAt(i);
                bar.setValue(vals[i + 1]);
            }

            // Sliders now match a stored preset, so a later "New" selection resets them.
            mNewPreset = false;
        }

        sendCommand();
    }


    @Override
    protected String getEffectTitle() {
        return "equalize";
    }

    /**
     * Called from every listener, so the preview always reflects the current switch, range and
     * slider state.
     */
    private void sendCommand() {
        if (!mSWEnableEqualize.isChecked()) {
            mAudioPreview.removeCommand();
            return;
        }
        mAudioPreview.setCurrentCommand(getTestCommand(), mTestFile.getAbsolutePath(), false);
    }

    /**
     * Converts the preview range from milliseconds to seconds, e.g. 1500 ms gives 1.5, and builds
     * a chain of a volume filter followed by one-octave equalizer filters, e.g. a 1000 Hz bar at 3
     * dB gives "equalizer=1000.0:width_type=o:width=1:g=3.0".
     */
    protected Command getTestCommand() {
        float startTime = mAudioPreview.getStartSeek() / 1000.0F;
        float endTime = mAudioPreview.getEndSeek() / 1000.0F;

        float globalVolume = EqualizerPresets.progressTodB(mPreampSeek.getProgress());

        String filterPreamp = "volume=" + globalVolume + "dB";


        String filterBands = "";
        int count = mEqualizerBands.getChildCount();
        for (int i = 0; i < count; ++i) {
            EqualizerBar bar = (EqualizerBar) mEqualizerBands.getChildAt(i);
            float band = bar.getBand();
            float maxFrequency = mMaxFrequency;

            float dB = bar.getBandValueIndB();

            // Frequencies at or above half of mMaxFrequency are dropped; the loop stops at the
            // first such bar, so every bar after it is left out too. With mMaxFrequency 8000 the
            // limit is 4000, so a 4000 Hz bar and all later ones are omitted.
            boolean valid = band < maxFrequency / 2;
            if (!valid) break;

            // Commas go only between filters; if bar 0 already fails, filterBands stays empty.
            if (i != 0) filterBands += ",";
            filterBands += "equalizer="
                    + String.format(Locale.US, "%.1f", band)
                    + ":width_type=o:width=1:g=" + dB;
        }

        // With no valid band, only the preamp volume is applied.
        String filter = TextUtils.isEmpty(filterBands) ? filterPreamp : filterPreamp + "," + filterBands;

        Command.Builder builder = new Command.Builder();
        builder.startCommand();
        builder.addCommand("-i", mFilePath);
        builder.addOption("-vn");
        // atrim cuts the input to the preview range before the preamp and equalizers run.
        builder.addCommand("-filter:a", "atrim=" + startTime + ":" + endTime + "," + filter);
        builder.finishCommand(mTestFile.getAbsolutePath(), true);

        return builder.build();
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The switch defaults to on when the extra is absent.
        mSWEnableEqualize.setChecked(intent.getBooleanExtra("ARG_EQUALIZE_ENABLED", true));
        mSWEnableEqualize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendCommand();
            }
        });

        mAudioPreview.setOnRangeSeekChangeListner(new AudioPreview.RangeChangeCallback() {
            @Override
            public void onRangeChanged(float startX, float endX) {
                sendCommand();
            }
        });
        mAudioPreview.setOnMediaPlayerInitiated(new AudioPreview.MediaPlayerInitializeCallback() {
            @Override
            public void onInitialized(boolean successed) {
                sendCommand();
            }
        });

        // Values below 20 are treated as unusable and replaced by 8000, e.g. an extra of 0 yields
        // 8000.
        float maxFrequency = intent.getFloatExtra("ARG_MAX_FREQUENCY", 8000L);
        maxFrequency = (maxFrequency < 20) ? 8000L : maxFrequency;
        mMaxFrequency = maxFrequency;

        // Clearing first keeps bars from being added twice if this runs again; child i then
        // matches mBands index i + 1.
        mEqualizerBands.removeAllViews();

        Float[] bands = EqualizerPresets.getBands();

        for (Float band : bands) {
            EqualizerBar bar = new EqualizerBar(this, band);
            bar.setListener(mOnEqualizerBarChangeListener);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mEqualizerBands.addView(bar);
            bar.setLayoutParams(params);
        }

        // Copied into an ArrayList because Arrays.asList is fixed-size and names are added to it
        // later.
        mPresets = new ArrayList(Arrays.asList(EqualizerPresets.getPresetTitles()));
        mBands = new HashMap<String, Float[]>();

        for (String preset : (List<String>) mPresets) {
            mBands.put(preset, EqualizerPresets.getBandValuesFor(preset));
        }

        mPresets.add("New");
        // Preamp plus ten band gains, all 0 dB.
        mBands.put("New", new Float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f});

        // The name falls back to "New" unless it is a built-in title or a stored preset.
        String presetName = intent.getStringExtra("ARG_EQUALIZE_PRESET");
        if (TextUtils.isEmpty(presetName) ||
                (!mPresets.contains(presetName)
                        && !PresetsPreference.from(this).checkPresetExist(presetName, "equalize"))) {
            presetName = "New";
        }
        float preamp = intent.getFloatExtra("ARG_EQUALIZE_PREAMP", 0f);
        // Out-of-range values are replaced, not clamped: a preamp of 25 becomes 0.
        preamp = preamp < -20 || preamp > 20 ? 0f : preamp;

        Float[] setBands = null;
        int presetIndex = 0;
        float[] fbands = intent.getFloatArrayExtra("ARG_EQUALIZE_BANDS");
        // Incoming values are used only when their count matches the bands; otherwise presetIndex
        // stays 0, the first built-in preset.
        if (fbands != null && fbands.length == EqualizerPresets.getBandCount()) {
            setBands = new Float[fbands.length + 1];

            setBands[0] = preamp;
            for (int i = 0; i < fbands.length; i++) {
                float fband = fbands[i];
                fband = fband < -20 || fband > 20 ? 0f : fband;
                setBands[i + 1] = fband;
            }

            // A stored preset not yet listed goes just before "New" with the incoming values; a
            // name already in mBands keeps its stored values.
            if (!mPresets.contains(presetName)) {
                mPresets.add(mPresets.indexOf("New"), presetName);
            }
            if (!mBands.containsKey(presetName)) {
                mBands.put(presetName, setBands);
            }
            // Marks the incoming values as edits so the selection of "New" does not replace them
            // with zeros.
            if (TextUtils.equals(presetName, "New")) {
                mNewPreset = true;
            }

            presetIndex = mPresets.indexOf(presetName);
        }

        initSpinner(-1);
        mSpinnerPresets.setSelection(presetIndex, false);

        // mBands holds zeros for "New", so incoming values for it are applied to the sliders
        // directly.
        if (mNewPreset && setBands != null) {
            mPreampSeek.setProgress(EqualizerPresets.dBToProgress(setBands[0]));
            mPreampTxt.setText(String.format(Locale.US, "%.1f dB", setBands[0]));

            for (int i = 0; i < mEqualizerBands.getChildCount(); ++i) {
                EqualizerBar bar = (EqualizerBar) mEqualizerBands.getChildAt(i);
                bar.setValue(setBands[i + 1]);
            }
        }


        // Attached after the initial selection; the first preset is applied by the explicit call
        // below.
        mSpinnerPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String name = (String) mSpinnerPresets.getSelectedItem();
                onPresetSelected(name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Preamp progress runs 0..400 and is mapped to dB with EqualizerPresets.progressTodB.
        mPreampSeek.setMax(400);
        mPreampSeek.setOnVerticalSeekBarChangeListener(new EqualizeVerticalSeekBar.OnVerticalSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(EqualizeVerticalSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(EqualizeVerticalSeekBar seekBar, int progress, boolean fromUser) {
                sendCommand();

                if (!fromUser) return;

                mNewPreset = true;

                mSpinnerPresets.setSelection(mPresets.size() - 1);

                // The label is set here only for user moves; preset loading writes it itself.
                mPreampTxt.setText(String.format(Locale.US, "%.1f dB", EqualizerPresets.progressTodB(progress)));
            }

            @Override
            public void onStopTrackingTouch(EqualizeVerticalSeekBar seekBar) {

            }
        });

        // Applies the starting preset and sends the first command; for "New" with pending edits it
        // only refreshes the preview.
        onPresetSelected((String) mPresets.get(presetIndex));
        // When the player finishes initializing, its callback sends the command again.
        mAudioPreview.setMainUri(Uri.parse(mFilePath), (int) mTotalDuration);
    }

    @Override
    protected void initViews() {

        mSWEnableEqualize = (SwitchCompat) findViewById(R.id.sw_toggle_enable_effect);
        mSpinnerPresets = (AppCompatSpinner) findViewById(R.id.spinner_equalizer_presets);
        mEqualizerBands = (LinearLayout) findViewById(R.id.equalizer_bands);

        mAudioPreview = (AudioPreview) findViewById(R.id.audio_preview);

        mPreampSeek = (EqualizeVerticalSeekBar) findViewById(R.id.preamp_seek);
        mPreampTxt = (TextView) findViewById(R.id.preamp_value);

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalize_effect);

        setTitle(R.string.audeffect_effect_equalizer_title);
    }

    /**
     * Toggling fires the checked listener, which refreshes the preview.
     */
    @Override
    public void onToggleEnableEffect(View view) {
        mSWEnableEqualize.toggle();
    }

    /**
     * Handles only request 100. With EXTRA_SHOULD_SYNC the list becomes the built-in titles, then
     * stored names, then "New", and map entries no longer listed are dropped. With RESULT_OK, the
     * data string names a preset to load and select.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 100) {
            return;
        }

        if (data == null) return;

        int selectionPresetIndex = -1;

        if (data.getBooleanExtra("EXTRA_SHOULD_SYNC", false)) {
            // reload saved preset names

            List<String> internalPresetName = PresetsPreference.from(this)
                    .getPresetsNameFor("equalize");

            int count = EqualizerPresets.getPresetTitles().length;

            // Copied because subList is a view of mPresets, which is replaced below.
            List<String> oldPresets = new ArrayList(mPresets.subList(0, count));

            oldPresets.addAll(internalPresetName);
            for (String name : internalPresetName) {
                if (!mBands.containsKey(name)) {
                    Float[] savedVals = loadSavedBands(name);
                    if (savedVals != null) {
                        mBands.put(name, savedVals);
                    }
                }
            }
            // Removing then adding puts "New" last even if a stored name list contained it.
            oldPresets.remove("New");
            oldPresets.add("New");
            mPresets = oldPresets;

            String currentPreset = (String) mSpinnerPresets.getSelectedItem();



            // The current preset stays selected when it survives the sync; otherwise index 0 is
            // chosen.
            if (!mPresets.contains(currentPreset)) {
                selectionPresetIndex = 0;
            } else {
                selectionPresetIndex = mPresets.indexOf(currentPreset);
            }

            // Iterates over a copy so entries can be removed from mBands during the loop.
            ArrayList<String> bandsPreset = new ArrayList<>(mBands.keySet());
            for (String preset : bandsPreset) {
                if (!mPresets.contains(preset)) {
                    mBands.remove(preset);
                }
            }

        }

        if (resultCode == RESULT_OK) {
            String presetName = data.getDataString();

            Float[] savedVals = loadSavedBands(presetName);
            if (savedVals != null) {
                mBands.put(presetName, savedVals);

                if (!mPresets.contains(presetName)) {
                    mPresets.add(mPresets.indexOf("New"), presetName);
                }

                selectionPresetIndex = mPresets.indexOf(presetName);
                mNewPreset = false;
            }
        }

        // The spinner is rebuilt only when a selection was decided above.
        if (selectionPresetIndex != -1)
            initSpinner(selectionPresetIndex);
    }

    /**
     * Reads a saved preset as mBands holds it: the preamp at index 0, then the band gains. Null
     * when the preset is missing or unreadable.
     */
    private Float[] loadSavedBands(String name) {
        JSONObject presetData = PresetsPreference.from(this).getDataForPreset(name, "equalize");
        if (presetData == null) return null;
        EffectsLogger.i( "onLoadPreset", name + "," + presetData.toString());
        try {
            JSONObject values = presetData.getJSONObject("data");
            List<Float> bandData = new ArrayList();
            bandData.add((float) values.getDouble("preamp"));
            JSONObject bands = values.getJSONObject("bands");
            // Gains are taken in the order keys() returns them, and onPresetSelected applies them
            // to bars by that position.
            Iterator<String> it = bands.keys();
            while (it.hasNext()) {
                bandData.add((float) bands.getDouble(it.next()));
            }
            return bandData.toArray(new Float[bandData.size()]);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Selecting index 0 fires the listener, which loads the preset; if index 0 is already selected
     * no event fires, so its values are applied here by hand.
     */
    @Override
    protected void onResetPressed() {
        mNewPreset = false;

        if (mSpinnerPresets.getSelectedItemPosition() != 0) {

            mSpinnerPresets.setSelection(0);

        } else {
            Float[] vals = (Float[]) mBands.get(mSpinnerPresets.getItemAtPosition(mSpinnerPresets.getSelectedItemPosition()));
            mPreampSeek.setProgress(EqualizerPresets.dBToProgress(vals[0]));
            mPreampTxt.setText(String.format(Locale.US, "%.1f dB", vals[0]));

            for (int i = 0; i < mEqualizerBands.getChildCount(); ++i) {
                EqualizerBar bar = (EqualizerBar) mEqualizerBands.getChildAt(i);
                bar.setValue(vals[i + 1]);
            }

            sendCommand();
        }

    }

    /**
     * Stores the units, preamp and a bands object keyed by frequency; bandData mirrors the mBands
     * layout so the new entry can be selected without reloading it.
     */
    @Override
    protected boolean onSavePreset(String newPresetName) {


        JSONObject presetData = new JSONObject();

        List<Float> bandData = new ArrayList();

        float progressdB = EqualizerPresets.progressTodB(mPreampSeek.getProgress());
        bandData.add(progressdB);

        try {
            presetData.put("gain_unit", "dB");
            presetData.put("band_unit", "Hz");
            presetData.put("preamp", progressdB);



            JSONObject bands = new JSONObject();
            int count = mEqualizerBands.getChildCount();
            for (int i = 0; i < count; ++i) {
                EqualizerBar bar = (EqualizerBar) mEqualizerBands.getChildAt(i);
                float band = bar.getBand();
                float dB = bar.getBandValueIndB();

                // The key is the float as text, e.g. 1000f becomes "1000.0".
                bands.put("" + band, dB);

                bandData.add(dB);
            }

            presetData.put("bands", bands);
        }catch (JSONException e) {
            return false;
        }



        if (PresetsPreference.from(EqualizeEffectActivity.this)
                .savePreset("equalize", newPresetName, presetData)) {
            // update names

            mNewPreset = false;

            // Inserted before "New" so that entry stays last.
            mPresets.add(mPresets.indexOf("New"), newPresetName);
            Float[] bandDataArray = new Float[bandData.size()];
            mBands.put(newPresetName, bandData.toArray(bandDataArray));

            initSpinner(mPresets.indexOf(newPresetName));

            return true;

        }

        return false;
    }

    /**
     * Looks in the in-memory map first, then in stored presets.
     */
    @Override
    protected boolean isPresetExist(String name) {
        Set<String> mSets = mBands.keySet();
        for (String item : mSets) {
            if (TextUtils.equals(item, name)) {
                return true;

            }
        }


        return PresetsPreference.from(this)
                .checkPresetExist(name, "equalize");
    }

    @Override
    protected boolean isValidNewPresetName(String name) {
        // Rejects empty names and any listed name, "New" included.
        return !(TextUtils.isEmpty(name) || mPresets.contains(name));
    }

    /**
     * Returns the switch state and a JSON of units, preamp, selected preset name and per-frequency
     * gains, then closes.
     */
    @Override
    protected void onDonePressed() {
        Intent data = new Intent();

        JSONObject presetData = new JSONObject();

        float progressdB = EqualizerPresets.progressTodB(mPreampSeek.getProgress());

        try {
            presetData.put("gain_unit", "dB");
            presetData.put("band_unit", "Hz");
            presetData.put("preamp", progressdB);

            // The spinner position indexes mPresets directly because the adapter shows that same
            // list.
            String presetName = (String) mPresets.get(mSpinnerPresets.getSelectedItemPosition());

            presetData.put("preset", presetName);

            JSONObject bands = new JSONObject();
            int count = mEqualizerBands.getChildCount();
            for (int i = 0; i < count; ++i) {
                EqualizerBar bar = (EqualizerBar) mEqualizerBands.getChildAt(i);
                float band = bar.getBand();
                float dB = bar.getBandValueIndB();

                bands.put("" + band, dB);
            }

            presetData.put("bands", bands);


            data.putExtra("EXTRA_ENABLED", mSWEnableEqualize.isChecked());
            data.putExtra("EXTRA_DATA_JSON", presetData.toString());
        }catch (JSONException e) {
        }

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview follows the activity lifecycle through these forwarding calls.
        mAudioPreview.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAudioPreview.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioPreview.onDestroy();
    }
}
