/*
 * Fills ConvertActivity's three radio group fields from the inflated layout on construction;
 * unbind nulls them.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannoza.ringtonecutterandaudiojoiner.R;

public class ConvertActivity_ViewBinding implements Unbinder {
  private ConvertActivity target;

  /**
   * Each lookup fails fast if the id is missing or the view is not a RadioGroup, naming the field
   * in the error.
   */
  public ConvertActivity_ViewBinding(ConvertActivity target, View source) {
    this.target = target;

    target.mAudGroup1 = Utils.findRequiredViewAsType(source, R.id.aud_group_1, "field 'mAudGroup1'", RadioGroup.class);
    target.mAudGroup2 = Utils.findRequiredViewAsType(source, R.id.aud_group_2, "field 'mAudGroup2'", RadioGroup.class);
    target.mAudGroup3 = Utils.findRequiredViewAsType(source, R.id.aud_group_3, "field 'mAudGroup3'", RadioGroup.class);
  }

  @Override
  public void unbind() {
    ConvertActivity target = this.target;
    // A second unbind call returns quietly instead of throwing.
    if (target == null) return;
    this.target = null;

    target.mAudGroup1 = null;
    target.mAudGroup2 = null;
    target.mAudGroup3 = null;
  }
}
