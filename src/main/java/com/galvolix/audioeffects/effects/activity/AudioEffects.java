/*
 * Shows a list of audio effects, opens the editor screen for the chosen effect, and turns that
 * editor's result extras into a JSON object that it hands back to its own caller. A caller builds
 * the launch Intent with IntentBuilder, which carries the input path, the total duration, an
 * optional preselected effect id and the merged parameter bundles of each effect. onCreate builds
 * the list from ids 1 to 13, filtered by the shown or hidden id lists. If an effect id was given,
 * onCreate opens that effect's editor at once with request code 100. onActivityResult reads the
 * extras for the effect stored in mEffectId, writes them into JSON, returns that JSON as the
 * result Intent's data Uri and finishes. mEffectId and mEditAction link launching to result
 * handling and survive recreation through the saved state.
 */
package com.galvolix.audioeffects.effects.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.effects.helper.EffectsLogger;
import com.galvolix.audioeffects.effects.model.AbsEffect;
import com.galvolix.audioeffects.effects.model.AmplifyEffect;
import com.galvolix.audioeffects.effects.model.BassEffect;
import com.galvolix.audioeffects.effects.model.ChorusEffect;
import com.galvolix.audioeffects.effects.model.DelayEffect;
import com.galvolix.audioeffects.effects.model.EarwaxEffect;
import com.galvolix.audioeffects.effects.model.EchoEffect;
import com.galvolix.audioeffects.effects.model.EqualizeEffect;
import com.galvolix.audioeffects.effects.model.FadeEffect;
import com.galvolix.audioeffects.effects.model.FlangerEffect;
import com.galvolix.audioeffects.effects.model.ListEffectItem;
import com.galvolix.audioeffects.effects.model.PitchEffect;
import com.galvolix.audioeffects.effects.model.SpeedEffect;
import com.galvolix.audioeffects.effects.model.TrebleEffect;
import com.galvolix.audioeffects.effects.model.TrimEffect;
import com.galvolix.audioeffects.effects.widget.EffectsList;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both launch paths, the preset effect in onCreate and a list click in onEffectClicked, use
 * request code 100, and onActivityResult accepts only that code.
 */
public class AudioEffects extends AudEFfectsToolBarActivity {

    /**
     * Id of the effect whose editor was launched last, or -1 for none. onActivityResult switches
     * on this value rather than on anything inside the returned data. With -1 the default branch
     * adds nothing beyond "enabled".
     */
    private int mEffectId = -1;
    /**
     * Audio path from ARG_PATH, forwarded to every editor's createIntent. If it is null, onCreate
     * finishes before any editor is started.
     */
    private String mInputPath;
    /**
     * Taken from ARG_TOTAL_DURATION, 0 when absent, and forwarded unchanged to each editor.
     */
    private long mTotalDuration;
    /**
     * Set only when onCreate opened an editor directly. It decides whether a cancelled editor also
     * closes this screen or returns to the list. It is saved and restored with the instance state.
     */
    private boolean mEditAction = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Three ways out: a different request code, a result other than OK, or no data. None of
        // them sets a result here.
        if (requestCode != 100 || resultCode != RESULT_OK || data == null) {

            // When launched directly into an effect editor, leaving it closes this screen too
            if (!this.mEditAction) {
                return;
            }
            finish();
            return;
        }

        // Starts with "enabled", so the object is empty only when a JSONException in one of the
        // blocks below replaced it with a fresh, empty object.
        JSONObject params = new JSONObject();

        try {
            // The flag defaults to true when the editor does not send it.
            boolean enabled = data.getBooleanExtra("EXTRA_ENABLED", true);
            params.put("enabled", enabled);
        } catch (JSONException e) {
            // On failure the method starts over with an empty object, so it later falls into the
            // RESULT_CANCELED branch unless a branch below adds keys.
            params = new JSONObject();
        }

        switch (this.mEffectId) {

            case 3: // amplify

                // -1.0f marks a missing value. In that case the break skips every amplify key, and
                // the result holds only "enabled" but is still returned as RESULT_OK.
                float amplify = data.getFloatExtra("EXTRA_AMPLIFY", -1.0f);
                String amplifyUnit = data.getStringExtra("EXTRA_AMPLIFY_UNIT");

                if (amplify == -1.0f) {
                    break;
                }

                try {
                    params.put("effect", "amplify");
                    params.put("amplify_unit", amplifyUnit);
                    // A float widens to put(String, double), which throws JSONException for NaN or
                    // infinity. A JSONException replaces the whole object with an empty one, which
                    // leads to a cancelled result.
                    params.put("amplify", amplify);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            case 8: // bass
                // Unlike amplify and speed, bass has no sentinel check, so a missing gain or
                // frequency is written as -1. A null unit or width string passed to put removes
                // that key instead of storing null.
                int bassGain = data.getIntExtra("EXTRA_BASS_GAIN", -1);
                int bassFrequency = data.getIntExtra("EXTRA_BASS_FREQUENCY", -1);
                String bassWidthType = data.getStringExtra("EXTRA_BASS_WIDTH_TYPE");
                String gainUnit = data.getStringExtra("EXTRA_BASS_GAIN_UNIT");
                String freqUnit = data.getStringExtra("EXTRA_BASS_FREQUENCY_UNIT");

                try {
                    params.put("effect", "bass");
                    params.put("bass_gain_unit", gainUnit);
                    params.put("width_type", bassWidthType);
                    params.put("bass_frequency", bassFrequency);
                    params.put("bass_frequency_unit", freqUnit);
                    params.put("bass_gain", bassGain);
                } catch (JSONException e) {
                    params = new JSONObject();
                }

                break;

            case 11: // chorus
                // Chorus reads the same EXTRA_DELAY, EXTRA_DECAY_FACTOR, EXTRA_DEPTH and
                // EXTRA_RATE keys as echo and flanger. Only the unit extras have effect-specific
                // names.
                float delayChorus = data.getFloatExtra("EXTRA_DELAY", -1.0f);
                float decayFactorChorus = data.getFloatExtra("EXTRA_DECAY_FACTOR", -1.0f);
                float depth = data.getFloatExtra("EXTRA_DEPTH", -1.0f);
                float rate = data.getFloatExtra("EXTRA_RATE", -1.0f);
                String chorusDelayUnit = data.getStringExtra("EXTRA_CHORUS_DELAY_UNIT");
                String chorusRateUnit = data.getStringExtra("EXTRA_CHORUS_RATE_UNIT");
                try {
                    params.put("effect", "chorus");
                    params.put("delay_unit", chorusDelayUnit);
                    params.put("rate_unit", chorusRateUnit);
                    params.put("delay", delayChorus);
                    params.put("decay", decayFactorChorus);
                    params.put("depth", depth);
                    params.put("rate", rate);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;

            case 5: // delay
                // The channel count defaults to 1 and caps how many delays are copied. For
                // example, 3 channels with delays {10, 20} give [10, 20], while 1 channel with the
                // same delays gives [10].
                int numChannels = data.getIntExtra("EXTRA_NUM_CHANNELS", 1);
                String delayUnit = data.getStringExtra("EXTRA_DELAY_UNIT");
                float[] delays = data.getFloatArrayExtra("EXTRA_DELAYS");

                try {
                    params.put("effect", "delay");
                    params.put("delay_unit", delayUnit);
                    params.put("channels_count", numChannels);
                    if (delays == null) {
                        // This break leaves the switch, so with no delay array the result keeps
                        // effect, delay_unit and channels_count but has no "delays" key.
                        break;
                    }

                    JSONArray delaysArray = new JSONArray();
                    for (int i = 0; i < numChannels; i++) {
                        if (i < delays.length) {
                            // Indexes run from 0 without gaps, so the array gets no null padding.
                            // A NaN delay throws JSONException here.
                            delaysArray.put(i, delays[i]);
                        }
                    }

                    params.put("delays", delaysArray);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            case 2: // echo
                // Missing delay or decay values are written as -1.
                float delay = data.getFloatExtra("EXTRA_DELAY", -1.0f);
                float decayFactor = data.getFloatExtra("EXTRA_DECAY_FACTOR", -1.0f);
                String echoDelayUnit = data.getStringExtra("EXTRA_ECHO_DELAY_UNIT");
                try {
                    params.put("effect", "echo");
                    params.put("delay_unit", echoDelayUnit);
                    params.put("delay", delay);
                    params.put("decay", decayFactor);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            case 10: // earwax
                try {
                    // Earwax carries no parameters beyond its name and the shared "enabled" flag.
                    params.put("effect", "earwax");
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            case 13: // equalize
                // The equalize editor returns its settings as one JSON string. Without that string
                // the break leaves only "enabled" in the result.
                String paramsJson = data.getStringExtra("EXTRA_DATA_JSON");
                if (paramsJson == null) {
                    break;
                }

                try {
                    params.put("effect", "equalize");
                    // Malformed JSON throws here and empties params, which produces
                    // RESULT_CANCELED.
                    JSONObject object = new JSONObject(paramsJson);
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = object.get(key);
                        // Keys are copied flat into params and replace existing ones. A returned
                        // "effect" or "enabled" key would overwrite the values already written.
                        params.put(key, value);
                    }
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            case 6: // fade
                // Both directions default to off with a duration of 0, so a missing extra yields a
                // fade that does nothing rather than a sentinel.
                boolean fadeIn = data.getBooleanExtra("EXTRA_FADE_IN", false);
                boolean fadeOut = data.getBooleanExtra("EXTRA_FADE_OUT", false);
                int fadeInDuration = data.getIntExtra("EXTRA_FADE_IN_DURATION", 0);
                int fadeOutDuration = data.getIntExtra("EXTRA_FADE_OUT_DURATION", 0);
                String fadeUnit = data.getStringExtra("EXTRA_FADE_DURATION_UNIT");

                try {
                    params.put("effect", "fade");
                    params.put("duration_unit", fadeUnit);
                    params.put("fade_in", fadeIn);
                    params.put("fade_out", fadeOut);
                    params.put("fadein_duration", fadeInDuration);
                    params.put("fadeout_duration", fadeOutDuration);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            case 12: // flanger
                // The flanger rate default is the int -1 promoted to float. Feedback, mix and
                // phase use int extras with -1 as their default.
                float delayFlanger = data.getFloatExtra("EXTRA_DELAY", -1.0f);
                float depthFlanger = data.getFloatExtra("EXTRA_DEPTH", -1.0f);
                int feedBack = data.getIntExtra("EXTRA_FEEDBACK", -1);
                int mix = data.getIntExtra("EXTRA_MIX", -1);
                float rateFlanger = data.getFloatExtra("EXTRA_RATE", -1);
                int phase = data.getIntExtra("EXTRA_PHASE", -1);
                String interp = data.getStringExtra("EXTRA_INTERP");
                String shape = data.getStringExtra("EXTRA_SHAPE");
                String delayUnitFlanger = data.getStringExtra("EXTRA_FLANGER_DELAY_UNIT");
                String feedbackUnit = data.getStringExtra("EXTRA_FLANGER_FEEDBACK_UNIT");
                String rateUnit = data.getStringExtra("EXTRA_FLANGER_RATE_UNIT");

                try {
                    params.put("effect", "flanger");
                    params.put("delay_unit", delayUnitFlanger);
                    params.put("rate_unit", rateUnit);
                    params.put("feedback_unit", feedbackUnit);
                    params.put("delay", delayFlanger);
                    params.put("depth", depthFlanger);
                    params.put("feedback", feedBack);
                    params.put("mix", mix);
                    params.put("rate", rateFlanger);
                    params.put("phase", phase);
                    params.put("interp", interp);
                    params.put("shape", shape);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            case 9: // treble
                // Treble mirrors bass, with its own key names. It also writes missing numbers as
                // -1 and drops null strings.
                int trebleGain = data.getIntExtra("EXTRA_TREBLE_GAIN", -1);
                int trebleFrequency = data.getIntExtra("EXTRA_TREBLE_FREQUENCY", -1);
                String trebleWidthType = data.getStringExtra("EXTRA_TREBLE_WIDTH_TYPE");
                String trebleGainUnit = data.getStringExtra("EXTRA_TREBLE_GAIN_UNIT");
                String trebleFrequencyUnit = data.getStringExtra("EXTRA_TREBLE_FREQUENCY_UNIT");

                try {
                    params.put("effect", "treble");
                    params.put("treble_gain_unit", trebleGainUnit);
                    params.put("treble_frequency_unit", trebleFrequencyUnit);
                    params.put("width_type", trebleWidthType);
                    params.put("treble_frequency", trebleFrequency);
                    params.put("treble_gain", trebleGain);
                } catch (JSONException e) {
                    params = new JSONObject();
                }

                break;
            case 7: // pitch
                // The pitch value and the main frequency are written under separate keys, both -1
                // when missing.
                float pitchFrequency = data.getFloatExtra("EXTRA_PITCH_FREQUENCY", -1.0f);
                float mainFrequency = data.getFloatExtra("EXTRA_PITCH_MAIN_FREQUENCY", -1.0f);
                String freqUnitPitch = data.getStringExtra("EXTRA_FREQUENCY_UNIT");
                try {
                    params.put("effect", "pitch");
                    params.put("pitch_frequency_unit", freqUnitPitch);
                    params.put("pitch_main_frequency", mainFrequency);
                    params.put("pitch", pitchFrequency);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            case 4: // speed

                int speed = data.getIntExtra("EXTRA_SPEED", -1);
                String speedUnit = data.getStringExtra("EXTRA_SPEED_UNIT");

                // The same sentinel rule as amplify: a missing speed skips every speed key but
                // still returns RESULT_OK with "enabled".
                if (speed == -1) {
                    break;
                }

                try {
                    params.put("effect", "speed");
                    params.put("speed_unit", speedUnit);
                    params.put("speed", speed);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            case 1: // trim
                // Positions are longs and the end is derived as start plus duration. For example,
                // a start of 2000 and a duration of 3000 give an end of 5000.
                long startPos = data.getLongExtra("EXTRA_START_POS", -1);
                long trimDuration = data.getLongExtra("EXTRA_DURATION", -1);

                String realPath;
                // The trim editor returns its output file as the data Uri. aFileChooser's
                // FileUtils.getPath turns that Uri into a file-system path for "trimPath".
                realPath = FileUtils.getPath(this,data.getData());
                try {
                    params.put("effect", "trim");
                    params.put("duration", trimDuration);
                    params.put("start", startPos);
                    params.put("end", startPos + trimDuration);
                    params.put("trimPath", realPath);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
                break;
            default:
                break;
        }

        // Any non-empty object counts as success, including one that holds only "enabled".
        if (params.length() > 0) {
            String paramsString = params.toString();
            EffectsLogger.i("returnData:", paramsString);
            Intent intent = new Intent();
            // The JSON text travels as the Intent's data Uri, so the caller reads the parameters
            // back from that Uri's string form.
            intent.setData(Uri.parse(paramsString));
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        // Every path that reaches this point closes the screen, whether or not parameters were
        // produced.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both fields lets onActivityResult, after the activity is recreated, still know
        // which effect's extras to read and whether to close on cancel.
        outState.putInt("STATE_EFFECT", mEffectId);
        outState.putBoolean("STATE_EDIT_ACTION", mEditAction);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_effects);
        setTitle(getString(R.string.audio_effect_title));
        Intent intent = getIntent();

        // The launch argument gives the first value. On recreation the saved id wins, because a
        // list click may have replaced the preset effect.
        mEffectId = intent.getIntExtra("ARG_EFFECT", -1);
        if (savedInstanceState != null) {
            mEffectId = savedInstanceState.getInt("STATE_EFFECT", mEffectId);
            mEditAction = savedInstanceState.getBoolean("STATE_EDIT_ACTION", false);
        }
        // The path and duration always come from the launch Intent, since onSaveInstanceState does
        // not save them.
        mInputPath = intent.getStringExtra("ARG_PATH");
        mTotalDuration = intent.getLongExtra("ARG_TOTAL_DURATION", 0);

        // Effect ids run from 1 (trim) to 13 (equalize)
        List<Integer> effectsList = new ArrayList<>();
        // A shown list takes priority over a hidden one. The output keeps ascending id order
        // regardless of the input order, and ids outside 1 to 13 are ignored. For example, shown
        // [9, 2, 40] becomes [2, 9].
        if (intent.hasExtra("ARG_SHOWN_EFFECTS")) {
            List<Integer> list = intent.getIntegerArrayListExtra("ARG_SHOWN_EFFECTS");
            for (int i = 1; i <= 13; i++) {
                if (list.contains(i)) {
                    effectsList.add(i);
                }
            }
        } else if (intent.hasExtra("ARG_HIDDEN_EFFECTS")) {
            List<Integer> list = intent.getIntegerArrayListExtra("ARG_HIDDEN_EFFECTS");
            for (int i = 1; i <= 13; i++) {
                // The hidden list works in reverse: for example, hidden [1, 13] leaves ids 2
                // through 12.
                if (!list.contains(i)) {
                    effectsList.add(i);
                }
            }
        } else {
            // With neither list present, all thirteen effects appear.
            for (int i = 1; i <= 13; i++) {
                effectsList.add(i);
            }
        }

        List<ListEffectItem> dataList = new ArrayList<>();
        for (int id : effectsList) {
            ListEffectItem item = null;
            // Each of the ids 1 to 13 has a case, and effectsList holds only those ids, so the
            // item added below is never null. Every item uses the same icon; only the title
            // differs.
            switch (id) {
                case 3: // amplify
                    item = new ListEffectItem(id, getString(R.string.audeffect_amplifier), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 4: // speed
                    item = new ListEffectItem(id, getString(R.string.audeffect_speed), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 5: // delay
                    item = new ListEffectItem(id, getString(R.string.audeffect_delay), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 6: // fade
                    item = new ListEffectItem(id, getString(R.string.audeffect_fade), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 1: // trim
                    item = new ListEffectItem(id, getString(R.string.audeffect_trim), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 2: // echo
                    item = new ListEffectItem(id, getString(R.string.audeffect_echo), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 13: // equalize
                    item = new ListEffectItem(id, getString(R.string.audeffect_equalizer), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 11: // chorus
                    item = new ListEffectItem(id, getString(R.string.audeffect_chorus), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 12: // flanger
                    item = new ListEffectItem(id, getString(R.string.audeffect_flanger), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 7: // pitch
                    item = new ListEffectItem(id, getString(R.string.audeffect_pitch), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 8: // bass
                    item = new ListEffectItem(id, getString(R.string.audeffect_bass), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 9: // treble
                    item = new ListEffectItem(id, getString(R.string.audeffect_treble), R.drawable.audeffect_ic_effect_layer);
                    break;
                case 10: // earwax
                    item = new ListEffectItem(id, getString(R.string.audeffect_earwax), R.drawable.audeffect_ic_effect_layer);
                    break;
            }
            dataList.add(item);
        }

        EffectsList listEffects = (EffectsList) findViewById(R.id.effect_list);
        listEffects.setList(dataList);
        // A click passes through OnEffectClickListener to onEffectClicked, which launches the
        // chosen effect's editor.
        listEffects.setOnEffectClickListener(new OnEffectClickListener());
        // The view mode defaults to 0 when the caller did not set it.
        listEffects.setViewType(intent.getIntExtra("ARG_VIEW_MODE", 0));

        // The list has already been filled. Finishing here still closes the screen before anything
        // is shown, because without a path no editor can be launched.
        if (this.mInputPath == null){
            finish();

        } else {
            AbsEffect effect = null;
            // The preset effect is built from the same launch extras that IntentBuilder filled, so
            // any parameters set there seed the editor.
            switch (mEffectId) {
                case 3: // amplify
                    effect = AmplifyEffect.createFrom(intent.getExtras());
                    break;
                case 4: // speed
                    effect = SpeedEffect.createFrom(intent.getExtras());
                    break;
                case 5: // delay
                    effect = DelayEffect.createFrom(intent.getExtras());
                    break;
                case 6: // fade
                    effect = FadeEffect.createFrom(intent.getExtras());
                    break;
                case 1: // trim
                    effect = TrimEffect.createFrom(intent.getExtras());
                    break;
                case 2: // echo
                    effect = EchoEffect.createFrom(intent.getExtras());
                    break;
                case 13: // equalize
                    effect = EqualizeEffect.createFrom(intent.getExtras());
                    break;
                case 11: // chorus
                    effect = ChorusEffect.createFrom(intent.getExtras());
                    break;
                case 12: // flanger
                    effect = FlangerEffect.createFrom(intent.getExtras());
                    break;
                case 7: // pitch
                    effect = PitchEffect.createFrom(intent.getExtras());
                    break;
                case 8: // bass
                    effect = BassEffect.createFrom(intent.getExtras());
                    break;
                case 9: // treble
                    effect = TrebleEffect.createFrom(intent.getExtras());
                    break;
                case 10: // earwax
                    effect = EarwaxEffect.createFrom(intent.getExtras());
                    break;
            }

            // This is skipped when the activity is restored from saved state, so a recreated
            // activity does not start a second editor. mEditAction then comes from the saved
            // bundle instead.
            if (effect != null && savedInstanceState == null) {
                this.mEditAction = true;
                this.startActivityForResult(effect.createIntent(this, this.mInputPath, mTotalDuration), 100);
            }
        }
    }

    /**
     * Bridges the list widget's callback to onEffectClicked and ignores null items.
     */
    private class OnEffectClickListener implements EffectsList.OnEffectClickListener {

        @Override
        public void onClick(ListEffectItem item) {
            if (item != null) {
                onEffectClicked(item.id);
            }
        }
    }

    /**
     * Stores the id before launching, so the result is parsed for the right effect. An id outside
     * 1 to 13 leaves mEffectId unchanged and launches nothing. mEditAction is not touched, so
     * after a list pick a cancelled editor returns to the list, unless onCreate earlier opened an
     * editor directly and set it.
     */
    public void onEffectClicked(int effectId) {
        AbsEffect effect = null;
        if (effectId == 1) {
            mEffectId = 1;
            // Every branch builds its effect from the original launch extras, not from earlier
            // editor results.
            effect = TrimEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 6) {
            mEffectId = 6;
            effect = FadeEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 5) {
            mEffectId = 5;
            effect = DelayEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 4) {
            mEffectId = 4;
            effect = SpeedEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 3) {
            mEffectId = 3;
            effect = AmplifyEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 13) {
            mEffectId = 13;
            effect = EqualizeEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 2) {
            mEffectId = 2;
            effect = EchoEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 11) {
            mEffectId = 11;
            effect = ChorusEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 12) {
            mEffectId = 12;
            effect = FlangerEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 7) {
            mEffectId = 7;
            effect = PitchEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 8) {
            mEffectId = 8;
            effect = BassEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 9) {
            mEffectId = 9;
            effect = TrebleEffect.createFrom(getIntent().getExtras());
        } else if (effectId == 10) {
            mEffectId = 10;
            effect = EarwaxEffect.createFrom(getIntent().getExtras());
        }

        if (effect != null) {
            // Uses the same request code as the preset launch so that onActivityResult accepts the
            // result.
            startActivityForResult(effect.createIntent(this, mInputPath, mTotalDuration), 100);
        }
    }

    /**
     * Fluent builder for the Intent that starts AudioEffects. Each effect method merges that
     * effect's bundle into mArgs, and create() then adds the launch arguments that onCreate reads.
     */
    public static class IntentBuilder {

        /**
         * -1 means no preselected effect, in which case create() leaves out ARG_EFFECT and
         * onCreate only shows the list.
         */
        private int mEffectId = -1;
        private Context mContext;
        private String mInputPath;
        private Bundle mArgs;
        private long mTotalDuration;

        private int mViewMode = 0;
        private ArrayList mShown = new ArrayList();
        private ArrayList mHidden = new ArrayList();

        /**
         * Private, so instances come only from with().
         */
        private IntentBuilder(Context context, String inputPath, long totalDuration) {
            mContext = context;
            mInputPath = inputPath;
            mTotalDuration = totalDuration;
        }

        public static IntentBuilder with(Context context, String inputPath, long totalDuration) {
            return new IntentBuilder(context, inputPath, totalDuration);
        }

        /**
         * The id must be one of 1 to 13 handled by onCreate's switch; any other id shows only the
         * list.
         */
        public IntentBuilder launch(int effectId) {
            mEffectId = effectId;
            return IntentBuilder.this;
        }

        public IntentBuilder amplify(boolean enabled, float value) {
            // mArgs is created lazily. Every effect method repeats this check, so the methods can
            // be called in any order.
            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = AmplifyEffect.BundleBuilder.startBuild()
                    .setAmplifyEnabled(enabled)
                    .setAmplifyValue(value)
                    .get();

            // putAll replaces keys with the same name, so calling the same effect method twice
            // keeps only the last values.
            mArgs.putAll(bundle);

            return IntentBuilder.this;
        }

        public IntentBuilder bass(boolean enabled, int bassGainDb) {

            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = BassEffect.BundleBuilder.startBuild()
                    .setBassEnabled(enabled)
                    .setBassGain(bassGainDb)
                    .get();
            mArgs.putAll(bundle);

            return IntentBuilder.this;
        }

        public IntentBuilder chorus(boolean enabled, float delayInMillis, float rate, float depth, float decayFactor) {
            if (mArgs == null) {
                mArgs = new Bundle();
            }

            // The builder setters are named, so the signature's order of rate before depth does
            // not affect which value goes where.
            Bundle bundle = ChorusEffect.BundleBuilder.startBuild()
                    .setChorusEnabled(enabled)
                    .setDelayInMilli(delayInMillis)
                    .setDepth(depth)
                    .setRate(rate)
                    .setDecayFactor(decayFactor)
                    .get();
            mArgs.putAll(bundle);

            return IntentBuilder.this;
        }

        /**
         * Fails fast on a missing context or path. Without a path, onCreate would only finish.
         */
        public Intent create() {

            if (mContext == null) {
                throw new IllegalArgumentException("AudioEffects.IntentBuilder: mContext = null");
            }

            if (this.mInputPath == null) {
                throw new IllegalArgumentException("AudioEffects.IntentBuilder: mInputPath = null");
            }

            Intent intent = new Intent(mContext, AudioEffects.class);
            // Works even when no effect method was called, producing an Intent that carries only
            // the launch arguments.
            if (mArgs == null) {
                mArgs = new Bundle();
            }
            if (mEffectId != -1) {
                mArgs.putInt("ARG_EFFECT", mEffectId);
            }
            // These keys are written after the effect bundles, so they override any effect bundle
            // key with the same name.
            mArgs.putString("ARG_PATH", mInputPath);
            mArgs.putLong("ARG_TOTAL_DURATION", mTotalDuration);
            mArgs.putInt("ARG_VIEW_MODE", mViewMode);

            // Only one list is sent, the shown list taking priority. An empty list is omitted, so
            // onCreate falls back to showing all effects.
            if (!mShown.isEmpty()) {
                mArgs.putIntegerArrayList("ARG_SHOWN_EFFECTS", mShown);
            } else if (!mHidden.isEmpty()) {
                mArgs.putIntegerArrayList("ARG_HIDDEN_EFFECTS", mHidden);
            }

            // The whole assembled bundle becomes the Intent's extras, which onCreate and the
            // effects' createFrom read back.
            intent.putExtras(mArgs);
            return intent;

        }

        /**
         * The channel count and the variable delay array are handed to the builder together. On
         * the result side, onActivityResult copies at most numChannels delays.
         */
        public IntentBuilder delay(boolean enabled, int numChannels, float... delays) {

            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = DelayEffect.BundleBuilder.startBuild()
                    .setDelayEnabled(enabled)
                    .setNumChannels(numChannels, delays)
                    .get();
            mArgs.putAll(bundle);

            return IntentBuilder.this;
        }

        /**
         * Earwax takes only the enabled flag.
         */
        public IntentBuilder earwax(boolean enabled) {
            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = EarwaxEffect.BundleBuilder.startBuild()
                    .setEarwaxEnabled(enabled)
                    .get();
            mArgs.putAll(bundle);

            return IntentBuilder.this;
        }

        public IntentBuilder echo(boolean enabled, float delay, float decay) {
            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = EchoEffect.BundleBuilder.startBuild()
                    .setEchoEnabled(enabled)
                    .setDelayInSeconds(delay)
                    .setDecayFactor(decay)
                    .get();
            mArgs.putAll(bundle);

            return IntentBuilder.this;
        }

        /**
         * The preset name, the preamp and the band levels go to the builder in one call.
         */
        public IntentBuilder equalize(boolean enabled, float maxFrequency, String preset, float preamp, float[] bandLevels) {
            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = EqualizeEffect.BundleBuilder.startBuild()
                    .setEqualizeEnabled(enabled)
                    .setMaxFrequency(maxFrequency)
                    .setPreset(preset, preamp, bandLevels)
                    .get();
            mArgs.putAll(bundle);

            return IntentBuilder.this;
        }

        /**
         * Each direction is passed with its own duration, so fade-in and fade-out are configured
         * independently.
         */
        public IntentBuilder fade(boolean enabled, boolean fadeIn, int fadeInDuration, boolean fadeOut, int fadeOutDuration) {
            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = FadeEffect.BundleBuilder.startBuild()
                    .setFadeEnabled(enabled)
                    .setFadeIn(fadeIn, fadeInDuration)
                    .setFadeOut(fadeOut, fadeOutDuration)
                    .get();
            mArgs.putAll(bundle);
            return IntentBuilder.this;
        }

        /**
         * Seven values map one-to-one to named setters. The speed argument goes to setSpeedFactor.
         */
        public IntentBuilder flanger(boolean enabled, float delayInMillis, float depth, int feedBackPercentage, int mix, float speed, int sweepPhase) {

            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = FlangerEffect.BundleBuilder.startBuild()
                    .setFlangerEnabled(enabled)
                    .setDelayInMilli(delayInMillis)
                    .setDepth(depth)
                    .setFeedback(feedBackPercentage)
                    .setMixPercentage(mix)
                    .setSpeedFactor(speed)
                    .setSweepPhase(sweepPhase)
                    .get();

            mArgs.putAll(bundle);

            return IntentBuilder.this;
        }

        /**
         * The setters are called in a different order than the arguments, but each writes its own
         * key, so the order has no effect.
         */
        public IntentBuilder pitch(boolean enabled, float frequency, float mainFrequency) {

            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = PitchEffect.BundleBuilder.startBuild()
                    .setMainFrequency(mainFrequency)
                    .setPitchFrequency(frequency)
                    .setPitchEnabled(enabled)
                    .get();
            mArgs.putAll(bundle);
            return IntentBuilder.this;
        }

        public IntentBuilder speed(boolean enabled, int value) {

            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = SpeedEffect.BundleBuilder.startBuild()
                    .setSpeedEnabled(enabled)
                    .setSpeedValue(value)
                    .get();
            mArgs.putAll(bundle);
            return IntentBuilder.this;
        }

        public IntentBuilder treble(boolean enabled, int gain) {

            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = TrebleEffect.BundleBuilder.startBuild()
                    .setTrebleEnabled(enabled)
                    .setTrebleGain(gain)
                    .get();
            mArgs.putAll(bundle);
            return IntentBuilder.this;
        }

        /**
         * The input path and save directory go into the trim bundle, separately from ARG_PATH,
         * which create() still takes from mInputPath.
         */
        public IntentBuilder trim(int startPosition, int endPosition, String inputPath, String outputPath) {

            if (mArgs == null) {
                mArgs = new Bundle();
            }

            Bundle bundle = TrimEffect.BundleBuilder.startBuild()
                    .setStartOffset(startPosition)
                    .setEndOffset(endPosition)
                    .setFilePath(inputPath)
                    .setSaveDir(outputPath)
                    .get();

            mArgs.putAll(bundle);

            return IntentBuilder.this;
        }
    }
}
