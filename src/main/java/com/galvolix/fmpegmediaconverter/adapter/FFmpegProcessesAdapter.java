/*
 * Shows a list of FFmpeg conversion processes, one row per process, and keeps each row's look and
 * buttons in step with that process's status. The adapter holds its own list and changes it under
 * mLock in appendList, changeList and updateProcess. Each of these calls notifyDataSetChanged so
 * the list view asks getView again. getView inflates or reuses a row whose ViewHolder sets the
 * icon, colors, progress-based cancel state and visible actions for the current status. Button
 * clicks go through OnProcessActionClick to the callback given to setCallback, and are dropped
 * while no callback is set.
 */
package com.galvolix.fmpegmediaconverter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.logger.FMCLogger;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess.Status;
import butterknife.internal.DebouncingOnClickListener;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FFmpegProcessesAdapter extends BaseAdapter {

    /**
     * Receives row button clicks; it stays null until setCallback is called.
     */
    private FfmpegProcessCalback mCallback;
    private LayoutInflater mInflater;
    /**
     * Guards changes to mProcesses and the indexed reads in getItem and getItemId; getCount and
     * getRunningProcess read the list without taking it.
     */
    private final Object mLock = new Object();

    /**
     * Raw List of FFmpegProcess objects, cast on each read. The constructor and changeList store a
     * new ArrayList copy, so later changes to the caller's list do not reach the rows.
     */
    private List mProcesses;

    public FFmpegProcessesAdapter(Context context, List processes) {
        mInflater = LayoutInflater.from(context);
        // A null list starts the adapter empty, so size() and iteration work from the first call.
        if (processes == null) {
            mProcesses = new ArrayList();
        } else {
            mProcesses = new ArrayList(processes);
        }
    }

    public void appendList(List processes) {
        synchronized (mLock) {
            // A null list returns early, with no change and no refresh.
            if (processes == null) {
                return;
            }
            mProcesses.addAll(processes);
            notifyDataSetChanged();
        }
    }

    public void changeList(List processes) {
        synchronized (mLock) {
            if (processes == null) {
                // A null list clears the current list in place, and a non-null list swaps in a
                // fresh copy; both paths then refresh the views.
                mProcesses.clear();
            } else {
                mProcesses = new ArrayList(processes);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mProcesses.size();
    }

    @Override
    public FFmpegProcess getItem(int position) {
        synchronized (mLock) {
            // Out-of-range positions yield null, which bindData treats as nothing to show.
            if (position < 0 || position >= mProcesses.size()) {
                return null;
            } else {
                return (FFmpegProcess) mProcesses.get(position);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        synchronized (mLock) {
            if (position < 0 || position >= mProcesses.size()) {
                return -1;
            } else {
                // The row index doubles as the id, so an id follows the position rather than the
                // process, and -1 marks an invalid position.
                return position;
            }
        }
    }

    /**
     * Scans in list order and returns the first process whose status is RUNNING, or null when none
     * is running.
     */
    public FFmpegProcess getRunningProcess() {
        Iterator iterator = mProcesses.iterator();

        while (iterator.hasNext()) {
            FFmpegProcess ffmpegProcess = (FFmpegProcess) iterator.next();
            if (ffmpegProcess.status == Status.RUNNING) {
                return ffmpegProcess;
            }
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder bar = null;

        // A new row is inflated and its ViewHolder stored in the tag, while a recycled row reuses
        // that holder, so the findViewById lookups run once per row view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ffmpeg_process_item, parent, false);
            bar = new ViewHolder(convertView);
            convertView.setTag(bar);
        } else {
            bar = (ViewHolder) convertView.getTag();
        }

        bar.bindData(getItem(position));

        return convertView;
    }


    /**
     * One holder serves many positions over time, so bindData must reset any state an earlier
     * process may have left on the row.
     */
    private class ViewHolder {
        private View mView;
        private AppCompatTextView mTitle;
        private AppCompatTextView mPath;
        private AppCompatTextView mFinishProcessStatus;
        private FrameLayout mProcessActions;
        private LinearLayout mSuccessOptions;
        private FrameLayout mBtnCancel;
        private FrameLayout mBtnShare;
        private FrameLayout mBtnOpen;
        private AppCompatImageView mProcessSymbol;
        private FrameLayout mIconContainer;

        ViewHolder(View view) {
            // With a null view mView stays null, and bindData later returns early.
            if (view == null) {
                return;
            }
            mView = view;
            mTitle = view.findViewById(R.id.process_title);
            mPath = view.findViewById(R.id.process_path);
            mFinishProcessStatus = view.findViewById(R.id.txt_finish_process_status);
            mProcessActions = view.findViewById(R.id.process_actions);
            mSuccessOptions = view.findViewById(R.id.success_options);
            mBtnCancel = view.findViewById(R.id.btn_cancel);
            mBtnShare = view.findViewById(R.id.btn_share);
            mBtnOpen = view.findViewById(R.id.btn_open);
            mProcessSymbol = view.findViewById(R.id.current_symbol);
            mIconContainer = view.findViewById(R.id.icon_container);

            // The background, the three action icon tints and the title color do not depend on the
            // process, so they are set once here.
            mView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.fmc_convert_list_item_bg));
            ((ImageView) mBtnShare.findViewById(R.id.iv_share)).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.fmc_convert_list_item_controls_tint));
            ((ImageView) mBtnOpen.findViewById(R.id.iv_play)).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.fmc_convert_list_item_controls_tint));
            ((ImageView) mBtnCancel.findViewById(R.id.iv_delete)).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.fmc_convert_list_item_controls_tint));
            mTitle.setTextColor(ContextCompat.getColor(view.getContext(), R.color.fmc_convert_list_item_process_name_txt_color));
        }

        void bindData(FFmpegProcess process) {
            if (process == null || mView == null) {
                return;
            }

            //set listeners
            mBtnOpen.setOnClickListener(new OnProcessActionClick(process));
            mBtnShare.setOnClickListener(new OnProcessActionClick(process));
            mBtnCancel.setOnClickListener(new OnProcessActionClick(process));

            int convertPercent = 0;

            // The cancel state, status text, path visibility and icon background are reset before
            // the switch, because only some cases change them.
            mBtnCancel.setEnabled(true);

            Context ctx = mView.getContext();
            mTitle.setText(process.processTitle);
            Status status = process.status;
            mFinishProcessStatus.setText(null);
            mPath.setVisibility(View.GONE);
            mIconContainer.setBackgroundColor(Color.TRANSPARENT);

            switch (status) {
                // FAIL and CANCEL differ only in the status text. That text is set but left
                // INVISIBLE, and all actions are hidden.
                case FAIL:
                    mFinishProcessStatus.setText(ctx.getString(R.string.fmc_multi_process_failed));
                    mProcessActions.setVisibility(View.GONE);
                    mFinishProcessStatus.setVisibility(View.INVISIBLE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_failed_28);
                    mIconContainer.setBackgroundColor(Color.parseColor("#E74C3C"));
                    break;

                case CANCEL:
                    mFinishProcessStatus.setText(ctx.getString(R.string.fmc_multi_process_cancelled));
                    mProcessActions.setVisibility(View.GONE);
                    mFinishProcessStatus.setVisibility(View.INVISIBLE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_failed_28);
                    mIconContainer.setBackgroundColor(Color.parseColor("#E74C3C"));
                    break;

                // A pending row offers only cancel, and the success options are hidden.
                case PENDING:
                    mFinishProcessStatus.setVisibility(View.INVISIBLE);
                    mProcessActions.setVisibility(View.VISIBLE);
                    mBtnCancel.setVisibility(View.VISIBLE);
                    mSuccessOptions.setVisibility(View.GONE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_pending_28);
                    mIconContainer.setBackgroundColor(Color.parseColor("#BDC3C7"));
                    break;

                case RUNNING:

                    // Progress is converted time over total duration as a truncated percentage.
                    // For example, 45000 of 60000 ms gives 0.75 * 100 = 75 and leaves cancel
                    // enabled, while 60000 of 60000 gives 100 and disables it. A total of zero or
                    // less keeps the percent at 0.
                    if (process.totalDurationInMs > 0) {
                        convertPercent = (int) (((float) process.convertedTimeInMs / (float) process.totalDurationInMs) * 100);
                    }

                    if (convertPercent >= 100) {
                        mBtnCancel.setEnabled(false);
                    } else {
                        mBtnCancel.setEnabled(true);
                    }

                    mFinishProcessStatus.setVisibility(View.INVISIBLE);
                    mProcessActions.setVisibility(View.VISIBLE);
                    mBtnCancel.setVisibility(View.VISIBLE);
                    mSuccessOptions.setVisibility(View.GONE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_processing_28);
                    mIconContainer.setBackgroundColor(Color.parseColor("#F39C12"));
                    break;

                // Success hides cancel, shows the share and open options, and reveals the
                // shortened output path.
                case SUCCESS:
                    mFinishProcessStatus.setText(null);
                    mFinishProcessStatus.setVisibility(View.INVISIBLE);
                    mBtnCancel.setVisibility(View.GONE);
                    mSuccessOptions.setVisibility(View.VISIBLE);
                    mProcessActions.setVisibility(View.VISIBLE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_process_done_green_28);
                    mPath.setText(FileUtils.pathShortener(ctx, process.outPath));
                    mPath.setVisibility(View.VISIBLE);
                    mIconContainer.setBackgroundColor(Color.parseColor("#16A085"));
                    break;

                // This status is the only one that makes the status text VISIBLE, and it uses its
                // own text color.
                case NO_LEFT_SPACE_ERROR:
                    mFinishProcessStatus.setText(ctx.getString(R.string.fmc_multi_process_no_left_space));
                    mFinishProcessStatus.setTextColor(ContextCompat.getColor(ctx, R.color.fmc_convert_list_item_failed_cancelled_status_text_color));
                    mProcessActions.setVisibility(View.GONE);
                    mFinishProcessStatus.setVisibility(View.VISIBLE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_failed_28);
                    mIconContainer.setBackgroundColor(Color.parseColor("#E74C3C"));
                    break;

            }
        }
    }

    /**
     * One listener type serves all three buttons and picks the action from the clicked view's id.
     * The debouncing base class calls doClick and holds back rapid repeat clicks.
     */
    private class OnProcessActionClick extends DebouncingOnClickListener {

        private FFmpegProcess mProcess;

        private OnProcessActionClick(FFmpegProcess process) {
            mProcess = process;
        }

        @Override
        public void doClick(View view) {
            // Each branch reads mCallback at click time, so a callback set after binding still
            // receives clicks.
            int id = view.getId();

            if (id == R.id.btn_cancel) {

                if (mCallback != null) {
                    mCallback.onCancel(mProcess);
                }

            } else if (id == R.id.btn_share) {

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
     * Copies the fresh state of a running or finished process into the matching row entry and
     * redraws. A null process returns without a refresh.
     */
    public void updateProcess(FFmpegProcess process) {
        synchronized (mLock) {
            if (process == null) {
                return;
            }
            Iterator iterator = this.mProcesses.iterator();

            while (iterator.hasNext()) {
                FFmpegProcess ffmpegProcess = (FFmpegProcess) iterator.next();
                // The match uses TextUtils.equals, which also treats two null uids as equal. Only
                // the first match is changed, in place, and every field the row shows is copied
                // from the incoming object.
                if (ffmpegProcess != null && TextUtils.equals(ffmpegProcess.uid, process.uid)) {
                    FMCLogger.i("MultiConvertActivity", "updateProgress updated.id = " + process.uid);
                    ffmpegProcess.totalDurationInMs = process.totalDurationInMs;
                    ffmpegProcess.convertedTimeInMs = process.convertedTimeInMs;
                    ffmpegProcess.status = process.status;
                    ffmpegProcess.outPath = process.outPath;
                    ffmpegProcess.processTitle = process.processTitle;
                    ffmpegProcess.command = process.command;
                    break;
                }
            }
            // The refresh runs even when no uid matched.
            notifyDataSetChanged();
        }
    }

    /**
     * Implemented by the owner of the list, which receives the process bound to the clicked row;
     * the adapter itself changes nothing on a click.
     */
    public interface FfmpegProcessCalback {
        void onCancel(FFmpegProcess process);

        void onShare(FFmpegProcess process);

        void onPlay(FFmpegProcess process);
    }
}
