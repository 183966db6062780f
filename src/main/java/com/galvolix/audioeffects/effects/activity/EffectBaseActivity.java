/*
 * Base screen for a single audio effect. setContentView wires the shared Done, Reset, Load preset
 * and Save preset buttons to abstract hooks, then reads the source audio path and duration from
 * the launching intent and passes the intent to the subclass. A scratch test WAV in an app-private
 * temp folder is cleared at setup and deleted on destroy. Saving a preset runs a dialog that
 * checks the typed name against subclass rules and the presets stored for this effect's title
 * before calling onSavePreset. Loading a preset opens the presets screen for a result.
 */
package com.galvolix.audioeffects.effects.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.effects.helper.PresetsPreference;
import com.galvolix.audiocutter.SofInputUtil;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public abstract class EffectBaseActivity extends AudEFfectsToolBarActivity {


    /**
     * Cached once per process; the first call with a non-null context fixes it under that
     * context's files directory.
     */
    private static File TEMP_DIR;

    TextView mDone;
    Button mReset, mLoadPreset, mSavePreset;
    protected File mTestFile;
    protected String mFilePath;
    protected long mTotalDuration;
    /**
     * Returns null only when nothing is cached yet and the context is null; only a File object is
     * built here, nothing is created on disk.
     */
    protected static File getTempDir(Context context) {
        if (TEMP_DIR == null && context != null) {
            TEMP_DIR = new File(context.getFilesDir(), ".audeffects");
        }
        return TEMP_DIR;
    }
    /**
     * Subclass layouts must contain done_action, reset, load_presets and save_preset, since each
     * is cast and given a listener with no null check.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        mTestFile = new File(getTempDir(this), "effect_test.wav");
        // Clears any leftover test output from an earlier run before the effect screen starts.
        FileUtils.deleteFile(mTestFile.getPath());

        mDone = (TextView) findViewById(R.id.done_action);
        mReset = (Button) findViewById(R.id.reset);
        mLoadPreset = (Button) findViewById(R.id.load_presets);
        mSavePreset = (Button) findViewById(R.id.save_preset);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed();
                // Runs after the subclass handler, so the keyboard closes once Done has been
                // handled.
                SofInputUtil.hideInputMethod(EffectBaseActivity.this);
            }
        });
        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPressed();
            }
        });

        mLoadPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoadPresetsPressed();
            }
        });
        mSavePreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSavePresetPressed();
            }
        });

        // Runs before the intent is read, so subclass views exist even when the activity finishes
        // below for lack of a path.
        initViews();

        mFilePath = getIntent().getStringExtra("ARG_PATH");
        // A null or empty ARG_PATH ends the screen, and handleIntent is then never called.
        if (TextUtils.isEmpty(mFilePath)){
            finish();
            return;
        }
        // A missing duration extra reads as 0.
        mTotalDuration = getIntent().getLongExtra("ARG_TOTAL_DURATION", 0);
        handleIntent(getIntent());
    }


    private void onLoadPresetsPressed() {
        // Request code 100 marks the presets result, and the effect title limits the list to this
        // effect.
        startActivityForResult(PresetsActivity.getStartIntent(this, getEffectTitle()),
                100);
    }

    protected abstract String getEffectTitle();

    /**
     * The lookup is keyed by both the name and getEffectTitle(), so equal names under different
     * effects do not clash.
     */
    protected boolean isPresetExist(String presetName) {
        return PresetsPreference.from(this)
                .checkPresetExist(presetName, getEffectTitle());
    }

    private void onSavePresetPressed() {
        final View dialogView = LayoutInflater.from(EffectBaseActivity.this).
                inflate(R.layout.add_preset_view, null);
        final AppCompatEditText editText = (AppCompatEditText) dialogView.findViewById(R.id.preset);
        final AlertDialog dialog = new AlertDialog.Builder(EffectBaseActivity.this)
                .setTitle(R.string.audeffect_save_preset_title)
                .setPositiveButton(R.string.audeffect_save_preset_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String msg;
                        final String text = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(text)) {
                            msg = getApplicationContext().getString(R.string.audeffect_set_preset_name_msg);
                        } else if (!isValidNewPresetName(text)) {
                            msg = getApplicationContext().getString(R.string.audeffect_invalid_preset_name_msg);
                        } else if (isPresetExist(text)) {
                            msg = getApplicationContext().getString(R.string.audeffect_preset_name_already_exist_msg);
                        } else {
                            if (onSavePreset(text)) {
                                msg = getApplicationContext().getString(R.string.audeffect_preset_save_success);
                            } else {
                                msg = getApplicationContext().getString(R.string.audeffect_failed_to_save_preset);
                            }
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.audeffect_save_preset_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setView(dialogView)
                .create();
        // The soft input mode is set before show() so the keyboard opens with the dialog, ready
        // for the name field.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode
                    (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Showing a dialog on an activity that is finishing would attach it to a window that is
        // going away, so the dialog is dropped instead.
        if (isFinishing()) {
            return;
        }
        dialog.show();
        // Replace the default handler so the dialog stays open while the name is invalid
        final View positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: blank name, then subclass validity, then duplicate
                    // under this effect. The first check that fails picks the toast, and since
                    // dismiss is never called, the dialog stays up for another try.
                    final String msg;
                    final String text = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        msg = getApplicationContext().getString(R.string.audeffect_set_preset_name_msg);
                    } else if (!isValidNewPresetName(text)) {
                        msg = getApplicationContext().getString(R.string.audeffect_invalid_preset_name_msg);
                    } else if (isPresetExist(text)) {
                        msg = getApplicationContext().getString(R.string.audeffect_preset_name_already_exist_msg);
                    } else {
                        // Dismissed before saving, so the dialog closes whether onSavePreset
                        // succeeds or fails; the toast then reports which.
                        dialog.dismiss();
                        if (onSavePreset(text)) {
                            msg = getApplicationContext().getString(R.string.audeffect_preset_save_success);
                        } else {
                            msg = getApplicationContext().getString(R.string.audeffect_failed_to_save_preset);
                        }
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    protected abstract boolean isValidNewPresetName(String newPresetName);

    protected abstract boolean onSavePreset(String name);

    protected abstract void handleIntent(Intent intent);

    protected abstract void initViews();

    protected abstract void onResetPressed();

    protected abstract void onDonePressed();

    /**
     * Needs a preset_action view in the layout; it hides the whole preset row for effects that
     * offer no presets.
     */
    protected void hidePresetActions() {
        View presetView = findViewById(R.id.preset_action);
        presetView.setVisibility(View.GONE);
    }
    public abstract void onToggleEnableEffect(View v);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the scratch test file so it does not outlive the screen.
        FileUtils.deleteFile(mTestFile);
    }
}
