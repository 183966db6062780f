/*
 * Wires one join/mix list row to its holder. It looks up the album art, title, delete button and
 * root views by id and assigns them to the holder's fields, and unbind sets those fields back to
 * null. Each lookup is required, so a row layout lacking any of these ids fails when the binding
 * is constructed.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannoza.ringtonecutterandaudiojoiner.R;

public class AbsJoinMixActivity$MyAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AbsJoinMixActivity.MyAdapter.ViewHolder target;

  public AbsJoinMixActivity$MyAdapter$ViewHolder_ViewBinding(AbsJoinMixActivity.MyAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mAlbumArt = Utils.findRequiredViewAsType(source, R.id.album_art, "field 'mAlbumArt'", AppCompatImageView.class);
    target.mMusicTitle = Utils.findRequiredViewAsType(source, R.id.music_title, "field 'mMusicTitle'", AppCompatTextView.class);
    target.mDelete = Utils.findRequiredViewAsType(source, R.id.delete_music, "field 'mDelete'", FrameLayout.class);
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AbsJoinMixActivity.MyAdapter.ViewHolder target = this.target;
    // The first unbind clears target, so a second call throws instead of nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAlbumArt = null;
    target.mMusicTitle = null;
    target.mDelete = null;
    target.mRoot = null;
  }
}
