/*
 * Binds AmplifyActivity's annotated view fields to views found by id under the given root, and
 * clears them again. The constructor fills all six fields; unbind nulls them and its own target,
 * so a second unbind returns at once.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.audioeffects.audiopreview.AudioPreview;
import com.lannoza.ringtonecutterandaudiojoiner.R;
import com.lannoza.ringtonecutterandaudiojoiner.widget.circlebar.CircleBar;

public class AmplifyActivity_ViewBinding implements Unbinder {

  private AmplifyActivity target;

  public AmplifyActivity_ViewBinding(AmplifyActivity target, View source) {
    this.target = target;

    // Each lookup fails with a message naming the field if the id is missing or the view has a
    // different type.
    target.mCircleBar = Utils.findRequiredViewAsType(source, R.id.circle_bar, "field 'mCircleBar'",
        CircleBar.class);
    target.mSilent = Utils.findRequiredViewAsType(source, R.id.bt_silent, "field 'mSilent'",
        Button.class);
    target.mNormal = Utils.findRequiredViewAsType(source, R.id.bt_normal, "field 'mNormal'",
        Button.class);
    target.mMax = Utils.findRequiredViewAsType(source, R.id.bt_max, "field 'mMax'", Button.class);
    target.mTxtGainValue = Utils.findRequiredViewAsType(source, R.id.tv_gain_value,
        "field 'mTxtGainValue'", TextView.class);
    target.mAudioPreview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'mAudioPreview'",
            AudioPreview.class);
  }

  @Override
  public void unbind() {
    AmplifyActivity target = this.target;
    if (target == null) {
      return;
    }
    this.target = null;

    target.mCircleBar = null;
    target.mSilent = null;
    target.mNormal = null;
    target.mMax = null;
    target.mTxtGainValue = null;
    target.mAudioPreview = null;
  }

}
