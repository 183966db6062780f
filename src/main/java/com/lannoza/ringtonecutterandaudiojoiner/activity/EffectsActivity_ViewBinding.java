/*
 * Wires EffectsActivity to its layout: fills the preview, effect list and switch fields, and
 * attaches debounced click listeners that call apply and toggleEnableFilters. The two clicked
 * views are kept in fields so that unbind can detach their listeners, because the activity holds
 * no field for them. Unbinding clears the target, the view fields and both listeners, and a second
 * unbind throws. In ConvertActivity_ViewBinding a second unbind just returns.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.lannoza.ringtonecutterandaudiojoiner.R;

public class EffectsActivity_ViewBinding implements Unbinder {
  private EffectsActivity target;

  /**
   * Held only so unbind can remove the listener that calls apply.
   */
  private View viewApply;

  private View viewToggleEnableEffects;

  public EffectsActivity_ViewBinding(final EffectsActivity target, View source) {
    this.target = target;

    View view;
    target.mAudioPreview = Utils.findRequiredViewAsType(source, R.id.audio_preview, "field 'mAudioPreview'", AudioPreview.class);
    target.mListViewEffects = Utils.findRequiredViewAsType(source, R.id.effects, "field 'mListViewEffects'", DynamicListView.class);
    target.mSwToggleEnableEffects = Utils.findRequiredViewAsType(source, R.id.sw_toggle_enable_effects, "field 'mSwToggleEnableEffects'", SwitchCompat.class);
    // findRequiredView fails with a message naming the method if the layout lacks this id.
    view = Utils.findRequiredView(source, R.id.apply, "method 'apply'");
    viewApply = view;
    // A debounced listener drops a click that arrives while another click is still being handled,
    // so apply does not run twice for a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.apply();
      }
    });
    view = Utils.findRequiredView(source, R.id.toggle_enable_effects, "method 'toggleEnableFilters'");
    viewToggleEnableEffects = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleEnableFilters();
      }
    });
  }

  @Override
  public void unbind() {
    EffectsActivity target = this.target;
    // Unbinding twice is treated as an error here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAudioPreview = null;
    target.mListViewEffects = null;
    target.mSwToggleEnableEffects = null;

    // Removing the listeners drops their references to the activity, so the views no longer keep
    // it alive.
    viewApply.setOnClickListener(null);
    viewApply = null;
    viewToggleEnableEffects.setOnClickListener(null);
    viewToggleEnableEffects = null;
  }
}
