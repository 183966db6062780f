/*
 * Picker page with a single tap-to-record control. newInstance puts the media type into the
 * arguments, onCreate copies it into a field, and onCreateView uses that field to choose the hint
 * text, the icon and the tap action. A tap opens a system chooser for a sound recorder (type 1) or
 * a video camera (any other type) under request code 121 or 120. onActivityResult turns the
 * returned URI into a file path and passes it through returnResult to the host's listener.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galvolix.mediapicker.R;
import com.ipaulpro.afilechooser.utils.FileUtils;

public class RecordFragment extends MediaFragment {

    /**
     * Stays -1 when there are no arguments. Every value other than 1 follows the video path.
     */
    private int mMediaType = -1;

    public static RecordFragment newInstance(int mediaType) {
        RecordFragment recordFragment = new RecordFragment();
        Bundle extras = new Bundle();
        extras.putInt("ARG_MEDIA_TYPE", mediaType);
        recordFragment.setArguments(extras);
        return recordFragment;
    }

    @Override
    public boolean hasOptionMenu() {
        // Because of this, the base onCreate turns the options menu off for this page.
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            // Falls back to -1 when the key is missing.
            mMediaType = extras.getInt("ARG_MEDIA_TYPE", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mpick_fragment_record, container, false);

        FrameLayout record = (FrameLayout) view.findViewById(R.id.record);
        TextView recordHint = (TextView) view.findViewById(R.id.record_hint);
        ImageView recordIcon = (ImageView) view.findViewById(R.id.record_icon);

        // media type 1 is audio, anything else is video
        recordHint.setText(getString(mMediaType == 1 ? R.string.mpick_audio_record_hint : R.string.mpick_capture_video_hint));
        recordIcon.setImageResource(mMediaType == 1 ? R.drawable.existed_mic_icon : R.drawable.existed_cam_icon);

        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaType == 1) {
                    recordAudio();
                } else {
                    captureVideo();
                }
            }
        });

        return view;
    }

    private void recordAudio() {
        Intent recordAudioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        // A null result means no installed app handles the intent, and the tap then does nothing.
        if (recordAudioIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Request code 121 is the audio case handled in onActivityResult.
            startActivityForResult(Intent.createChooser(recordAudioIntent, getString(R.string.mpick_capture_share_title)), 121);
        }
    }

    private void captureVideo() {
        Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (captureVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Request code 120 is the video case handled in onActivityResult.
            startActivityForResult(Intent.createChooser(captureVideoIntent, getString(R.string.mpick_capture_share_title)), 120);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // 120: video capture, 121: audio record
                case 120:
                case 121:
                    String path = FileUtils.getPath(getActivity(), data.getData());
                    // Only a non-empty path is returned, so a URI that cannot be resolved to a
                    // path produces no result.
                    if (!TextUtils.isEmpty(path)) {
                        returnResult(path);
                    }
                    break;
            }
        }
    }
}
