/*
 * Shows a list of File objects as rows, each row's one text view holding a folder name. newView
 * inflates the row and stores a ViewHolder in its tag. When the base adapter reuses that row, it
 * calls bindView, which casts the model to File and reads the holder back from the tag.
 */
package com.galvolix.directoryexplorer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvolix.directoryexplorer.R$id;
import com.galvolix.directoryexplorer.R$layout;

import java.io.File;
import java.util.List;

/**
 * Adapter class for displaying list of folders
 */
public class FileExplorerAdapter extends BindAdapter {

    public FileExplorerAdapter(Context context, List files) {
        super(context, files);
    }

    @Override
    public void bindView(View view, Context context, Object model) {
        bindView(view, context, (File) model);
    }

    @Override
    public View newView(Context context, int position, ViewGroup parent) {
        final View view = LayoutInflater.from(context)
                .inflate(R$layout.dsd_folder_item, parent, false);

        ViewHolder holder = new ViewHolder(view);
        // The tag carries the holder, so later binds of this recycled row skip the findViewById
        // lookup.
        view.setTag(holder);
        return view;
    }

    public void bindView(View view, Context context, File file) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(file);
    }

    private class ViewHolder {
        TextView mFolderName;

        ViewHolder(View v) {
            mFolderName = (TextView) v.findViewById(R$id.folder_name);
        }

        void bind(File file) {
            // Text is set only for a non-null, visible directory; any other entry leaves the
            // view's text as it was.
            if (file != null && !file.isHidden() && file.isDirectory()) {
                mFolderName.setText(file.getName());
            }
        }
    }
}
