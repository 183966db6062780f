/*
 * Asks for a time as separate hour, minute and second fields and returns it as a total number of
 * seconds through a Message. show() stores the starting seconds, optional title and reply Message,
 * removes any earlier instance by tag and shows the dialog. onCreateDialog splits the seconds into
 * the three fields, limits each field's input and wires the buttons. OK sums the fields and sends
 * the result in arg1 with what RESULT_OK; Cancel closes without sending anything.
 */
package com.galvolix.audiocutter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galvolix.audiocutter.InputFilterMinMax;
import com.galvolix.audiocutter.R$id;
import com.galvolix.audiocutter.R$layout;
import com.galvolix.audiocutter.R$string;
import com.galvolix.audiocutter.R$style;
import com.galvolix.audiocutter.SofInputUtil;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Dialog to receive time input from the user as number of seconds
 */
public class AudTrimTimeSetDialog extends DialogFragment {

    /**
     * Reply target; only handleOKClick sends it.
     */
    private Message response;
    /**
     * Starting value in seconds, split into the fields when the dialog is built.
     */
    private int time_s;
    /**
     * Optional; an empty value falls back to the default title string.
     */
    private String title;
    private EditText editHour, editMinute, editSeconds;

    /**
     * When a field loses focus, its text is rewritten as two digits. Empty or non-numeric text
     * becomes "00". All three fields register this listener.
     */
    private View.OnFocusChangeListener onEditFocusChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                return;
            }

            // Views are matched by identity against the three fields, so "7" becomes "07" and ""
            // becomes "00" in whichever field lost focus.
            if (v == editHour) {
                editHour.setText(normalize(parseFromString(editHour.getText().toString(), 0)));
            } else if (v == editMinute) {
                editMinute.setText(normalize(parseFromString(editMinute.getText().toString(), 0)));
            } else if (v == editSeconds) {
                editSeconds.setText(normalize(parseFromString(editSeconds.getText().toString(), 0)));
            }
        }
    };

    /**
     * Closes and removes any earlier instance under the same tag before the new one is shown.
     */
    private static void dismissIfNecessary(FragmentManager fragmentManager) {
        Fragment prev = fragmentManager.findFragmentByTag("AudTrimTimeSetDialog");
        if (null != prev) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
            fragmentManager.beginTransaction().remove(prev).commit();
        }
    }

    public static void show(
            FragmentManager fragmentManager, int time_s, String title, Message msg) {
        AudTrimTimeSetDialog fragment = new AudTrimTimeSetDialog();
        fragment.setResponseMsg(msg);
        fragment.setTime(time_s);
        fragment.setTitle(title);
        dismissIfNecessary(fragmentManager);
        fragment.show(fragmentManager, "AudTrimTimeSetDialog");
    }

    public AudTrimTimeSetDialog() {
    }

    /**
     * The fields are null until onCreateDialog runs, hence the checks; the keyboard is hidden from
     * whichever field holds focus before closing.
     */
    @Override
    public void dismiss() {
        if (editHour != null && editHour.hasFocus()) {
            SofInputUtil.hideInputMethod(editHour);
        }
        if (editMinute != null && editMinute.hasFocus()) {
            SofInputUtil.hideInputMethod(editMinute);
        }
        if (editSeconds != null && editSeconds.hasFocus()) {
            SofInputUtil.hideInputMethod(editSeconds);
        }
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R$style.AudCutAlertTheme);
        // Restored after its screen was recreated, the dialog has lost the message that carries its
        // result, so it closes instead of offering an OK that does nothing.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R$layout.aud_trim_set_time, null);
        editHour = (EditText) v.findViewById(R$id.hh_value);
        editMinute = (EditText) v.findViewById(R$id.mm_value);
        editSeconds = (EditText) v.findViewById(R$id.ss_value);

        editHour.clearFocus();
        editMinute.clearFocus();
        editSeconds.clearFocus();

        // At most two characters per field, with InputFilterMinMax bounds of 0–99 for hours and
        // 0–59 for minutes and seconds.
        editHour.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(2), new InputFilterMinMax(0, 99)});
        editMinute.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(2), new InputFilterMinMax(0, 59)});
        editSeconds.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(2), new InputFilterMinMax(0, 59)});

        // Example: 3725 seconds splits into 1, 2 and 5 and is shown as "01", "02", "05".
        int[] vals = parseTime(time_s);
        editHour.setText(normalize(vals[0]));
        editMinute.setText(normalize(vals[1]));
        editSeconds.setText(normalize(vals[2]));

        // The debouncing listener ignores rapid repeat taps, so OK cannot send the Message twice.
        v.findViewById(R$id.btn_cancel).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dismiss();
            }
        });
        v.findViewById(R$id.btn_ok).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                handleOKClick();
            }
        });

        editHour.setOnFocusChangeListener(onEditFocusChanged);
        editMinute.setOnFocusChangeListener(onEditFocusChanged);
        editSeconds.setOnFocusChangeListener(onEditFocusChanged);

        return new AlertDialog.Builder(getActivity())
                .setTitle(!TextUtils.isEmpty(title) ? title : getString(R$string.audcut_set_time_dialog_title))
                .setView(v)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            // Keeps the keyboard closed when the dialog opens and resizes the dialog when the
            // keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Pass the time input to the listener and terminate the dialog.
     */
    private void handleOKClick() {
        // Text is read directly rather than relying on focus normalization, because the focused
        // field may still be unformatted. Example: 01, 30, 15 gives 15 + 1800 + 3600 = 5415
        // seconds. A negative sum is sent as 0, nothing is sent without a target, and the dialog
        // closes either way.
        String hh = editHour.getText().toString().trim();
        String mm = editMinute.getText().toString().trim();
        String ss = editSeconds.getText().toString().trim();
        int vhh = parseFromString(hh, 0);
        int vmm = parseFromString(mm, 0);
        int vss = parseFromString(ss, 0);
        int result = vss + vmm * 60 + vhh * 60 * 60;
        if (response != null && response.getTarget() != null) {
            response.what = Activity.RESULT_OK;

            response.arg1 = result < 0 ? 0 : result;

            response.sendToTarget();
        }
        dismiss();
    }

    /**
     * Returns def for empty or non-integer text, so a blank field counts as zero.
     */
    private int parseFromString(String val, int def) {
        if (TextUtils.isEmpty(val)) return def;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private String normalize(int value) {
        // Pads single digits only: 5 becomes "05", 42 stays "42".
        return (value < 10) ? "0" + value : value + "";
    }

    /**
     * Hours are not wrapped, so 90061 seconds gives 25, 1, 1.
     */
    private int[] parseTime(int time_s) {
        int s = time_s % 60;
        int m = (time_s / 60) % 60;
        int h = time_s / 3600;
        return new int[]{h, m, s};
    }

    private void setTime(int time_s) {
        this.time_s = time_s;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setResponseMsg(Message msg) {
        this.response = msg;
    }
}
