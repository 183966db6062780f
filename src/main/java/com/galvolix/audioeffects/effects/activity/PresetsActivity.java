/*
 * Lists the saved preset names for one effect, given as ARG_EFFECT, and returns the tapped name to
 * the caller as the result intent's data URI with RESULT_OK. Each row's delete button asks for
 * confirmation, then removes the preset from storage and from the list. A deletion also sets
 * EXTRA_SHOULD_SYNC on the shared result intent, so the caller learns that presets changed even if
 * the user backs out. That flag survives activity recreation through the saved instance state.
 */
package com.galvolix.audioeffects.effects.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.audioeffects.R;
import com.galvolix.audioeffects.effects.helper.PresetsPreference;

import java.util.List;

public class PresetsActivity extends AudEFfectsToolBarActivity {

    /**
     * Single result intent shared by the click handler and the delete dialogs, so a deletion flag
     * stays in whichever result is finally delivered.
     */
    private Intent mReturnData;

    private String mEffect;

    public static Intent getStartIntent(Context context, String effect) {
        return new Intent(context, PresetsActivity.class)
                .putExtra("ARG_EFFECT", effect);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presets);

        // The default result is CANCELED but already carries this intent, so backing out still
        // reports deletions.
        setResult(Activity.RESULT_CANCELED, mReturnData = new Intent());
        // Restores the sync flag written in onSaveInstanceState after the activity is recreated.
        if (savedInstanceState != null && savedInstanceState.getBoolean("EXTRA_SHOULD_SYNC"))
            mReturnData.putExtra("EXTRA_SHOULD_SYNC", true);
        ListView listView = findViewById(R.id.presets);

        mEffect = getIntent().getStringExtra("ARG_EFFECT");

        // Capitalizes the first letter only when the name is longer than one character, e.g.
        // "pitch" becomes "Pitch"; a null or one-character name is used as is.
        if (mEffect != null && mEffect.length() > 1)
            setTitle(getString(R.string.audeffect_presets_title, (Character.toUpperCase(mEffect.charAt(0)) + mEffect.substring(1))));
        else
            setTitle(getString(R.string.audeffect_presets_title, mEffect));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                // The preset name itself is sent as the data URI; callers read it back with
                // getDataString.
                mReturnData.setData(Uri.parse((String) item));
                setResult(Activity.RESULT_OK, mReturnData);
                finish();
            }
        });

        PresetsPreference pref = PresetsPreference.from(this);
        List<String> presets = pref.getPresetsNameFor(mEffect);
        PresetsAdapter adapter = new PresetsAdapter(PresetsActivity.this,
                R.layout.preset_item,
                R.id.preset_title,
                presets);

        // The no_presets view appears whenever the list is empty, including after the last row is
        // deleted.
        listView.setEmptyView(findViewById(R.id.no_presets));
        listView.setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_SHOULD_SYNC", mReturnData.getBooleanExtra("EXTRA_SHOULD_SYNC", false));
    }


    /**
     * Adds a delete action to each row. The position is captured at bind time, so the dialog acts
     * on the row it was opened from.
     */
    private class PresetsAdapter extends ArrayAdapter {

        PresetsPreference mPresetsPref;

        public PresetsAdapter(Context context, int resource, int textViewResourceId, List objects) {
            super(context, resource, textViewResourceId, objects);
            mPresetsPref = PresetsPreference.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            View deleteBtn = view.findViewById(R.id.delete_preset);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.audeffect_delete_preset_alert_title, getItem(position)))
                            .setMessage(R.string.audeffect_delete_preset_alert_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String presetName = (String) getItem(position);
                                    // The row is removed and the sync flag set only if the storage
                                    // delete succeeds; otherwise only a failure toast is shown.
                                    if (mPresetsPref.deletePreset(mEffect, presetName)) {
                                        remove(presetName);
                                        Toast.makeText(getApplicationContext(), R.string.audeffect_delete_preset_success, Toast.LENGTH_SHORT).show();
                                        mReturnData.putExtra("EXTRA_SHOULD_SYNC", true);
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.audeffect_delete_preset_filed, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    // The dialog is not shown once the activity is finishing, so it is never
                    // attached to a closing window.
                    if (!isFinishing()) dialog.show();
                }
            });
            return view;
        }
    }
}
