/*
 * Lets the user pick one file through the system content chooser, turns the returned URI into a
 * file path and passes it to MediaFragment.returnResult. The media type is read from the arguments
 * created by newInstance: 0 is video, 1 is audio, and any other value makes onCreateView throw.
 * Audio mode opens the chooser for every MIME type, so returnResult checks the picked file's type
 * instead and shows a dialog in place of returning a file it rejects.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.mediapicker.R;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class BrowseFragment extends MediaFragment {

    FrameLayout mSelectFile;

    /**
     * Comes from ARG_MEDIA_TYPE and is -1 when the argument is missing.
     */
    private int mMediaType;
    /**
     * Set in onCreateView and used as the chooser's MIME filter in pickFile.
     */
    private String mMimeType;

    /**
     * Creating the fragment through this factory stores the media type where onCreate expects to
     * find it.
     */
    public static BrowseFragment newInstance(int mediaType) {
        BrowseFragment fragment = new BrowseFragment();

        Bundle args = new Bundle();
        args.putInt("ARG_MEDIA_TYPE", mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean hasOptionMenu () {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaType = getArguments().getInt("ARG_MEDIA_TYPE", -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code both chooser paths in pickFile use. A cancelled or empty result
        // with this code is ignored, and other codes go to MediaFragment.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                Uri uri = data.getData();
                String path = null;
                // The picked URI has to become a filesystem path here, because the result is
                // checked with File.exists() and returned as a path string.
                path = FileUtils.getPath(getActivity(), uri);

                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        returnResult(path);
                        return;
                    } else {
                        showToast(R.string.mpick_file_not_found);
                        return;
                    }
                } else {
                    showToast(R.string.mpick_invalid_path);
                    return;
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mpick_fragment_browse, container, false);

        mSelectFile = (FrameLayout) root.findViewById(R.id.select_file);

        switch (mMediaType) {
            case 0:
                mMimeType = "video/*";
                String mediaType = getString(R.string.mpick_browser_video).toLowerCase();
                ((TextView) root.findViewById(R.id.browsing_hint)).setText(
                        getString(R.string.mpick_open_browse_hint, mediaType));
                break;
            case 1:
                mMimeType = "*/*";
                String mediaTypeAudio = getString(R.string.mpick_browser_audio).toLowerCase();
                ((TextView) root.findViewById(R.id.browsing_hint)).setText(
                        getString(R.string.mpick_open_browse_hint, mediaTypeAudio));
                break;
            default:
                // Thrown for -1, which is what a missing argument gives.
                throw new IllegalArgumentException(mMediaType + " is unknown data type");
        }

        mSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        });

        return root;
    }

    private void pickFile() {
        Intent target = FileUtils.createGetContentIntent();
        target.setType(mMimeType);
        // Create the chooser Intent
        Intent intent = Intent.createChooser(target, getString(R.string.mpick_pick_file));
        try {
            // Sends the result back to this fragment's onActivityResult under code 100.
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            // Fall back to picking from the media store
            Intent fallbackIntent = new Intent(Intent.ACTION_PICK,
                    mMediaType == 0 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            // If neither a chooser target nor a media-store picker exists, the click does nothing.
            try {
                startActivityForResult(fallbackIntent, 100);
            } catch (ActivityNotFoundException e1) {
            }
        }
    }

    private void showToast(int strRes) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), strRes,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void returnResult(String... paths) {
        // In audio mode, a file that has an extension and whose FileUtils type is not 2 is
        // rejected with a notice dialog, and no result is returned. A path with no extension
        // passes this check and is returned.
        if (mMediaType == 1
                && FileUtils.getFileType(paths[0]) != 2
                && !TextUtils.isEmpty(FileUtils.getExtension(paths[0]))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            AlertDialog invalidAudioDialog = builder
                    .setTitle(getString(R.string.mpick_note))
                    .setMessage(getString(R.string.mpick_invalid_audio_type_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setCancelable(true)
                    .create();
            invalidAudioDialog.show();
        }
        else {
            super.returnResult(paths);
        }
    }
}
