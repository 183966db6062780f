/*
 * Lists the outcomes of conversion processes in a RecyclerView, using the same row layout as the
 * live process list but with its own report colors and no cancel button. Each bind reads the
 * process at that position from the caller's list. It titles the row with the output file name and
 * chooses success or failure visuals. Share and open stay reachable only for successes whose
 * output file still exists. Clicks reach the callback given to setCallback.
 */
package com.galvolix.fmpegmediaconverter.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess.Status;
import butterknife.internal.DebouncingOnClickListener;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.List;

public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.VH> {

    /**
     * The caller's list is kept by reference, not copied, so edits to it appear only after the
     * owner notifies the adapter.
     */
    private List processes;
    private FfmpegProcessCalback mCallback;

    public ResultsAdapter(List processes) {
        this.processes = processes;
    }

    @Override
    public int getItemCount() {
        return processes.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The holder reads the process from the adapter's list by position.
        holder.bind(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.ffmpeg_process_item, parent, false));
    }

    /**
     * Caches a result row's views; the report colors and the hidden cancel button are set once
     * when the row is created.
     */
    class VH extends RecyclerView.ViewHolder {
        TextView title;
        TextView path;
        FrameLayout processActions;
        FrameLayout btnShare;
        FrameLayout btnOpen;
        ImageView processSymbol;
        FrameLayout finishProcessStatus;
        TextView txtFinishProcessStatus;
        private FrameLayout mIconContainer;

        VH(View view) {
            super(view);
            title = view.findViewById(R.id.process_title);
            path = view.findViewById(R.id.process_path);
            processActions = view.findViewById(R.id.process_actions);
            btnShare = view.findViewById(R.id.btn_share);
            btnOpen = view.findViewById(R.id.btn_open);
            processSymbol = view.findViewById(R.id.current_symbol);
            finishProcessStatus = view.findViewById(R.id.finish_process_status);
            txtFinishProcessStatus = view.findViewById(R.id.txt_finish_process_status);
            mIconContainer = view.findViewById(R.id.icon_container);

            // Results are finished processes, so cancel is hidden on every row.
            View btnCancel = view.findViewById(R.id.btn_cancel);
            btnCancel.setVisibility(View.GONE);

            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.fmc_report_list_item_bg));
            ((ImageView) btnShare.findViewById(R.id.iv_share)).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.fmc_report_list_item_controls_tint));
            ((ImageView) btnOpen.findViewById(R.id.iv_play)).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.fmc_report_list_item_controls_tint));
            ((ImageView) view.findViewById(R.id.iv_delete)).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.fmc_report_list_item_controls_tint));
            title.setTextColor(ContextCompat.getColor(view.getContext(), R.color.fmc_report_list_item_process_name_txt_color));
        }

        private void bind(int position) {
            // With a null list or an out-of-range position the row keeps whatever it showed
            // before.
            if (processes == null || position < 0 || position >= processes.size()) {
                return;
            }
            FFmpegProcess process = (FFmpegProcess) processes.get(position);
            boolean succeeded = process.status == Status.SUCCESS;

            // The title is the output file name with its extension, taken from outPath whatever
            // the status.
            String outputName = FileUtils.getNameWithExtension(process.outPath);
            title.setText(outputName);
            // The status frame, status text, path and icon background are reset first, because
            // RecyclerView reuses holders across positions.
            finishProcessStatus.setVisibility(View.GONE);
            txtFinishProcessStatus.setText(null);
            path.setVisibility(View.GONE);
            mIconContainer.setBackgroundColor(Color.TRANSPARENT);

            // The disk is checked at bind time. If a successful output has since been deleted, the
            // row shows the file-missing message and hides share and open, but the path is still
            // shown.
            if (succeeded) {
                if (!new File(process.outPath).exists()) {
                    finishProcessStatus.setVisibility(View.VISIBLE);
                    processActions.setVisibility(View.GONE);
                    txtFinishProcessStatus.setText(R.string.fmc_file_not_exist);
                } else {
                    processActions.setVisibility(View.VISIBLE);
                }

                processSymbol.setImageResource(R.drawable.fmc_ic_process_done_green_28);
                mIconContainer.setBackgroundColor(Color.parseColor("#16A085"));
                path.setText(FileUtils.pathShortener(itemView.getContext(), process.outPath));
                path.setVisibility(View.VISIBLE);
            } else {
                // Every status other than SUCCESS gets the failure icon and no actions; only
                // NO_LEFT_SPACE_ERROR also shows a message.
                if (process.status == Status.NO_LEFT_SPACE_ERROR) {
                    txtFinishProcessStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.fmc_report_list_item_failed_cancelled_status_text_color));
                    txtFinishProcessStatus.setText(R.string.fmc_multi_process_no_left_space);
                    finishProcessStatus.setVisibility(View.VISIBLE);
                }
                processSymbol.setImageResource(R.drawable.fmc_ic_failed_28);
                processActions.setVisibility(View.GONE);
                mIconContainer.setBackgroundColor(Color.parseColor("#E74C3C"));
            }

            // Listeners are rebuilt on each bind so they act on this position's process.
            btnOpen.setOnClickListener(new OnProcessActionClick(process));
            btnShare.setOnClickListener(new OnProcessActionClick(process));
        }
    }

    /**
     * Sends share and open clicks to the callback by view id, after the base class has held back
     * rapid repeat clicks. While the callback is null a click does nothing.
     */
    private class OnProcessActionClick extends DebouncingOnClickListener {

        private FFmpegProcess mProcess;

        private OnProcessActionClick(FFmpegProcess process) {
            mProcess = process;
        }

        @Override
        public void doClick(View view) {
            int id = view.getId();

            if (id == R.id.btn_share) {

                if (mCallback != null) {
                    mCallback.onShare(mProcess);
                }

            } else if (id == R.id.btn_open) {

                if (mCallback != null) {
                    mCallback.onPlay(mProcess);
                }
            }
        }

    }

    public void setCallback(FfmpegProcessCalback callback) {
        mCallback = callback;
    }

    /**
     * Offers only share and play, since result rows have no cancel action.
     */
    public interface FfmpegProcessCalback {
        void onShare(FFmpegProcess process);

        void onPlay(FFmpegProcess process);
    }

}
