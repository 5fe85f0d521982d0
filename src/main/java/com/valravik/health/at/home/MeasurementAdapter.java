/*
 * Builds RecyclerView rows from a shared list of ConnectionBatch objects. Each measurement group
 * of a batch that matches Contact.instance and passes isListed gets one row. getItemCount,
 * onBindViewHolder, both button handlers and restoreDialog turn a row position into a batch and a
 * group index with the same running sum, always reading group lists with ConfigStore.plottable.
 * Binding fills a recycled row with device text, up to four detail lines and up to two waveforms,
 * then wires the delete and expand buttons. Those buttons open a non-cancelable dialog through
 * showDialog, and dialogOpen, dialogType and selectedRow record it so an owner can dismiss it and
 * later rebuild it with restoreDialog.
 */
package com.valravik.health.at.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.RtsaEntry;
import com.valravik.intermediary.SpecializationStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row per measurement group for batches whose config equals Contact.instance. A
 * row index is a running sum of group counts. With batches of 3 and 2 groups, row 4 is group 1 of
 * the second batch.
 */
public class MeasurementAdapter extends RecyclerView.Adapter<MeasurementAdapter.MeasurementViewHolder> {

    /**
     * Tag passed to every AppLog call from this adapter, including the calls made by the inner
     * view holder.
     */
    private static final String TAG = "com.valravik.health.at.home.b1";

    /**
     * The caller's list itself, not a copy, so batches added or removed elsewhere show up in the
     * next getItemCount and bind; getItemCount and restoreDialog walk it under
     * ConnectionBatch.lock.
     */
    private final ArrayList<ConnectionBatch> measurements;
    private final Context context;
    /**
     * Set true by showDialog and set false only by the dialog's two button handlers; dismissDialog
     * leaves it set, so after a dismissal isDialogOpen still reports a dialog that restoreDialog
     * can rebuild.
     */
    private boolean dialogOpen = false;
    /**
     * Row whose button opened the last dialog; it is -1 until a button is clicked or
     * setSelectedRow is called, and getSelectedRow reads it back.
     */
    private int selectedRow = -1;
    /**
     * 1 for the delete confirmation and 2 for the full-measurement view, as passed to showDialog.
     */
    private int dialogType = 1;
    /**
     * Last dialog built by showDialog, kept so dismissDialog can close it.
     */
    private AlertDialog dialog = null;

    /**
     * Only stores references; no rows are worked out until the RecyclerView calls getItemCount.
     */
    MeasurementAdapter(ArrayList<ConnectionBatch> measurements, Context context) {
        AppLog.logMessage(TAG, context, "d", "HH2: Measurement Adapter created");
        synchronized (ConnectionBatch.lock) {
            this.measurements = measurements;
        }
        this.context = context;
    }

    private void drawRtsaGraph(MetricIntermediary data, WaveFormView view) {
        RtsaEntry rtsaData = data.getRtsaEntry();
        Double[] samples = new Double[rtsaData.getSamples().size()];
        String title = MetricFormatter.format(data.getCode32()) + " in " + MetricFormatter.format(rtsaData.getUnits());

        AppLog.logMessage(TAG, context, "d", "HH2: Create RTSA graph");
        int max = 0;
        int min = 0;
        int i = 0;
        for (int sample : rtsaData.getSamples()) {
            if (sample > max)
                max = sample;
            else if (sample < min)
                min = sample;
            samples[i++] = MderFloat.toDouble(rtsaData.getLowerLimit()) * sample + MderFloat.toDouble(rtsaData.getUpperLimit());
        }
        double lower = MderFloat.toDouble(rtsaData.getLowerLimit()) * min + MderFloat.toDouble(rtsaData.getUpperLimit());
        double upper = MderFloat.toDouble(rtsaData.getLowerLimit()) * max + MderFloat.toDouble(rtsaData.getUpperLimit());
        view.setTitle(title);
        // configure sample period in seconds, number of samples, and note that view
        // contains seconds/1000
        float period = (float) (rtsaData.getSamplePeriod() / 1000.0f);

        // The third argument divides count times period by 1000 again: a sample period of 20 with
        // 50 samples gives a period of 0.02 and a third argument of 50 * 0.02 / 1000 = 0.001.
        view.configure(period, rtsaData.getSamples().size(), rtsaData.getSamples().size() * period / 1000.0);
        AppLog.logMessage(TAG, context, "d", "HH2: Graph lower bound " + lower + " upper bound " + upper);
        view.setRange(lower, upper, upper - lower);
        view.setData(samples);
        view.startDrawing();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class MeasurementViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row root, recolored on every bind; the other views are looked up once in the constructor
         * so that binding needs no findViewById.
         */
        public View rowView;
        ImageView deviceImage;
        TextView deviceName;
        /**
         * Four fixed slots; onBindViewHolder hides all four and then shows them from index 0
         * upward.
         */
        TextView[] detailViews = new TextView[4];
        /**
         * Two slots for RTSA graphs; RTSA metrics beyond the second in a group get no graph.
         */
        WaveFormView[] waveForms = new WaveFormView[2];
        TextView timestampView;
        Button deleteButton;
        Button expandButton;

        /**
         * The layout msmt_recyler_view_row must contain every id looked up here, because each bind
         * uses these views without checking them.
         */
        MeasurementViewHolder(View view) {
            super(view);
            AppLog.logMessage(TAG, context, "d", "HH2: Measurement adapter ViewHolder Created");
            rowView = view;
            deviceImage = view.findViewById(R.id.device_image);
            deviceName = view.findViewById(R.id.device_text);
            detailViews[0] = view.findViewById(R.id.msmt_text_row1);
            detailViews[1] = view.findViewById(R.id.msmt_text_row2);
            detailViews[2] = view.findViewById(R.id.msmt_text_row3);
            detailViews[3] = view.findViewById(R.id.msmt_text_row4);
            waveForms[0] = view.findViewById(R.id.waveform1);
            waveForms[1] = view.findViewById(R.id.waveform2);
            timestampView = view.findViewById(R.id.msmt_text_timestamp);
            deleteButton = view.findViewById(R.id.button_delete_msmt);
            expandButton = view.findViewById(R.id.button_expand_msmt);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void onDeleteConfirmed(int restoreCode,
                                   ConnectionBatch selectedBatch,
                                   int selectedIdx,
                                   DialogInterface dialog,
                                   int id) {

        // Positive-button handler for both dialog kinds. Only restoreCode 1, the delete dialog,
        // removes the group at selectedIdx and broadcasts "MSMTEV"; for the full-measurement
        // dialog the Close button just marks the dialog closed.
        if (restoreCode == 1) {
            selectedBatch.removeGroup(selectedIdx, true);
            BaseManager.broadcastEvent(context, "MSMTEV");
        }

        dialogOpen = false;
    }

    /**
     * Negative-button handler; clears the open flag and leaves the data untouched.
     */
    private void onDialogCancelled(DialogInterface dialog, int id) {
        dialogOpen = false;
    }


    @Override
    public void onBindViewHolder(final MeasurementViewHolder holder, int position) {
        AppLog.logMessage(TAG, context, "d", "HH2: onBindViewHolder called for row " + position + " Total items in list " + getItemCount());
        // Guards against a position beyond the current row count, which can happen when the list
        // shrank after the RecyclerView last asked for it.
        if (position >= getItemCount()) {
            AppLog.logMessage(TAG, context, "e", "HH2: The UI measurement display is calling to display a position that does not exist!");
            return;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        int idx = 0;
        // Walks the batches in list order while idx holds the first row of the current batch; with
        // group counts 2 and 4, position 5 passes the first batch (idx becomes 2) and binds group
        // 5 - 2 = 3 of the second.
        for (ConnectionBatch batch : measurements) {
            MdsIntermediary info = batch.getMdsIntermediary();

            // Same filter as getItemCount, so positions here line up with the rows that were
            // counted.
            if (batch.getConfig().equals(Contact.instance) && isListed(batch)) {
                // Count 2 with limit 5 marks a batch the log calls sent. Since isListed rejects
                // such a batch unless ConfigStore.displayAllMeasurements is on, one that gets this
                // far is painted green.
                if (batch.getCount() == 2 && batch.getLimit() == 5) {
                    if (ConfigStore.displayAllMeasurements) {
                        AppLog.logMessage(TAG, context, "d", "HH2: This measurement has been sent");
                        holder.rowView.setBackgroundColor(Color.argb(255, 170, 255, 0));
                    } else {
                        continue;
                    }
                } else {
                    // Resets to white because a recycled row may still carry the green of a sent
                    // batch.
                    holder.rowView.setBackgroundColor(Color.argb(255,255,255,255));
                }

                // getGroups is called again below with the same flag, so the group picked there
                // sits at the index counted here.
                int groupCount = batch.getGroups(ConfigStore.plottable).size();
                AppLog.logMessage(TAG, context, "d", "HH2: This measurement is for " + batch.getConfig().getFamilyName() + " There are " + groupCount + " measurement sets");
                if (position < idx + groupCount) {
                    String msg = batch.getMdsIntermediary().getDeviceName() +
                                 " - " + batch.getMdsIntermediary().getSerialNumber() + "\n" +
                                 batch.getMdsIntermediary().getVendorName();
                    holder.deviceName.setText(msg);
                    List<SpecializationStruct> specializations = batch.getMdsIntermediary().getSpecializations();
                    // The device image is chosen from the seconds field of the first
                    // specialization, or from 0 when the device lists none.
                    holder.deviceImage.setImageDrawable(DeviceInfoRenderer.getDeviceDrawable(specializations.isEmpty() ? 0 : specializations.get(0).getSeconds(), context));
                    final ArrayList<MeasurementSet> subset = batch.getGroups(ConfigStore.plottable);
                    // Index of the group inside this batch; here it is at least 0 and below
                    // groupCount.
                    int measurementIndex = position - idx;
                    final List<MetricIntermediary> metrics = subset.get(measurementIndex).getMetrics();

                    // Everything is hidden first because a recycled holder may still show lines
                    // and graphs from another group.
                    holder.detailViews[0].setVisibility(View.GONE);
                    holder.detailViews[1].setVisibility(View.GONE);
                    holder.detailViews[2].setVisibility(View.GONE);
                    holder.detailViews[3].setVisibility(View.GONE);
                    holder.waveForms[0].setVisibility(View.GONE);
                    holder.waveForms[1].setVisibility(View.GONE);

                    // Holds the lock while reading the group's metrics and while the batch's group
                    // visibility may be written below.
                    synchronized (ConnectionBatch.lock) {
                        // k counts the waveforms used and i the detail lines used, so each slot is
                        // filled at most once per bind.
                        int k = 0;
                        int i = 0;
                        for (MetricIntermediary metric : metrics) {
                            // An RTSA metric takes the next free waveform; once both are in use,
                            // further RTSA metrics fall through to the later branches.
                            if (metric.hasRtsaEntry() && k < holder.waveForms.length) {
                                drawRtsaGraph(metric, holder.waveForms[k]);
                                holder.waveForms[k++].setVisibility(View.VISIBLE);
                            } else if (metric.hasNumericEntry() || metric.hasCompoundEntries()) {
                                // don't add too many details
                                if (i >= 4) {
                                    AppLog.logMessage(TAG, context, "d", "HH2: Measurement is NOT numeric");
                                    // Skips the whole metric, including its compound or numeric
                                    // text below, once all four lines are in use.
                                    continue;
                                }
                            } else if (!ConfigStore.plottable && i < 4) {
                                // A metric with none of the three entry kinds shows only its
                                // formatted code, and only when plottable groups are not being
                                // listed.
                                String tmp = MetricFormatter.format(metric.getCode32());
                                holder.detailViews[i].setText(tmp);
                                holder.detailViews[i++].setVisibility(View.VISIBLE);
                            } else {
                                AppLog.logMessage(TAG, context, "d", "HH2: Measurement is NOT numeric");
                            }

                            // Each compound entry takes one line; an entry whose subtype code
                            // formats to "unknown code " takes none.
                            if (metric.hasCompoundEntries()) {
                                for (CompoundEntry entry : metric.getCompoundEntries()) {
                                    String code = MetricFormatter.format(entry.getSubtypeCode());
                                    if (code.equals("unknown code ")) {
                                        // Only a group whose single metric holds such an entry is
                                        // flagged through setGroupVisibility.
                                        if (metrics.size() == 1) {
                                            batch.setGroupVisibility(measurementIndex, true);
                                        }
                                    } else if (i < holder.detailViews.length) {
                                        String txt = code + ": " + entry.getValue().toDecimalString() + " " + (entry.hasExtraCode() ? MetricFormatter.format(entry.getExtraCode()) : "");
                                        // The duration suffix is added only for complete metrics
                                        // that carry a float value, on compound lines and numeric
                                        // lines alike.
                                        if (metric.isComplete() && metric.hasFloatValue()) {
                                            txt += " duration: " + metric.getFloatValue().toDecimalString() + "sec";
                                        }
                                        holder.detailViews[i].setText(txt);
                                        holder.detailViews[i++].setVisibility(View.VISIBLE);
                                    }
                                }
                            } else if (metric.hasNumericEntry()) {
                                String txt = DeviceInfoRenderer.formatNumericValue(metric);
                                // Numeric text containing "Unknown" is dropped and uses no line.
                                if (txt.contains("Unknown")) {
                                    continue;
                                }
                                // if this metric has a duration, display that
                                if (metric.isComplete() && metric.hasFloatValue()) {
                                    txt += " duration: " + metric.getFloatValue().toDecimalString() + "sec";
                                }
                                holder.detailViews[i].setText(txt);
                                holder.detailViews[i++].setVisibility(View.VISIBLE);
                            }
                        }

                        // An empty group gets no timestamp or buttons; binding stops at this
                        // row's own group.
                        if (metrics.isEmpty()) {
                            return;
                        }

                        boolean utc = !batch.getMdsIntermediary().isReportingEnabled();
                        // The timestamp comes from the group's first metric, which is why an empty
                        // group returns above.
                        String timestamp = DeviceInfoRenderer.formatTimestamp(metrics.get(0), info, utc);
                        // Shortens the "Corrected time:" label to "Time:" for the row.
                        holder.timestampView.setText(timestamp.replace("Corrected time:", "Time:"));
                        // The listeners are set again on every bind and read
                        // holder.getAdapterPosition when clicked, so a recycled holder acts on the
                        // row it shows at click time.
                        holder.deleteButton.setOnClickListener(listener -> onDeleteClicked(holder, listener));
                        holder.expandButton.setOnClickListener(listener -> onFullMeasurementClicked(holder, listener));

                        // Returns after the matching group, so later batches are never examined.
                        return;
                    }
                } else {
                    // Only batches that are passed over add to idx; the batch that holds the
                    // position returns before this point.
                    idx += groupCount;
                }
            }
        }
    }

    /**
     * Repeats the bind mapping for the clicked row, records the row in selectedRow and opens the
     * delete dialog with the group index j. When no listed batch covers the position, no dialog
     * opens and selectedRow keeps its old value.
     */
    private void onDeleteClicked(MeasurementViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        int idx = 0;
        AppLog.logMessage(TAG, context, "d", "HH2: The delete button was clicked in row " + holder.getAdapterPosition());
        ConnectionBatch selectedBatch = null;
        int j = 0;
        for (ConnectionBatch batch : measurements) {
            if (batch.getConfig().equals(Contact.instance) && isListed(batch)) {
                int size = batch.getGroups(ConfigStore.plottable).size();
                if (position < idx + size) {
                    selectedBatch = batch;
                    selectedRow = position;
                    j = position - idx;
                    AppLog.logMessage(TAG, context, "d", "HH2: Setting delete array in HaHMeasurement index: " + j);
                    break;
                }
                idx += size;
            }
        }
        final int selectedMeasurement = j;
        final ConnectionBatch selectedBatch1 = selectedBatch;
        final String dialogTitle = "Delete Measurement Confirmation";
        final String dialogMsg = "You are asking to delete a measurement. Once deleted, it cannot be restored. Select 'Confirm Delete' to delete, 'Cancel' to do nothing";
        final String dialogConfirmText = "Confirm Delete";
        final String dialogCancelText = "Cancel";

        if (selectedBatch1 != null) {
            showDialog(dialogTitle, dialogMsg, dialogConfirmText, dialogCancelText, selectedMeasurement, selectedBatch1, 1);
        }
    }

    /**
     * Same mapping as onDeleteClicked, but opens the dialog as type 2, whose layout
     * DeviceInfoRenderer fills and whose positive button only closes it.
     */
    private void onFullMeasurementClicked(MeasurementViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        int idx = 0;
        AppLog.logMessage(TAG, context, "d", "HH2: The full measurement button was clicked in row " + holder.getAdapterPosition());
        ConnectionBatch selectedBatch = null;
        int j = 0;
        for (ConnectionBatch batch : measurements) {
            if (batch.getConfig().equals(Contact.instance) && isListed(batch)) {
                int size = batch.getGroups(ConfigStore.plottable).size();
                if (position < idx + size) {
                    selectedBatch = batch;
                    selectedRow = position;
                    j = position - idx;
                    AppLog.logMessage(TAG, context, "d", "HH2: Getting full measurement in HaHMeasurement index: " + j);
                    break;
                }
                idx += size;
            }
        }
        final int fullMeasurement = j;
        final ConnectionBatch selectedBatch1 = selectedBatch;
        final String dialogTitle = "Full Measurement";
        final String dialogMsg = "";
        final String dialogConfirmText = "Close";
        final String dialogCancelText = "";

        if (selectedBatch1 != null) {
            showDialog(dialogTitle, dialogMsg, dialogConfirmText, dialogCancelText, fullMeasurement, selectedBatch1, 2);
        }
    }


    @Override
    @NonNull
    public MeasurementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates against the parent for layout params but with attachToRoot false, since the
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context)
                             .inflate(R.layout.msmt_recyler_view_row, parent, false);
        return new MeasurementViewHolder(view);
    }


    @SuppressLint("InflateParams")
    private void showDialog(String title,
                            String text,
                            String confirm, String cancel,
                            int msmtIdx,
                            ConnectionBatch batch,
                            int type) {
        // mark a dialog as open until it is closed
        dialogOpen = true;
        // Saved so an owner can read the kind of dialog back through getDialogType and pass it to
        // restoreDialog.
        dialogType = type;
        // Requires context to be a HealthAtHome activity; any other Context fails this cast.
        LayoutInflater inflater = ((HealthAtHome) context).getLayoutInflater();
        View dialogHandler;
        if (type == 1) {
            dialogHandler = inflater.inflate(R.layout.dialog_handler, null);
            WebView infoMsgView = dialogHandler.findViewById(R.id.info_message);
            // The message is rendered as HTML in a WebView with a null base URL.
            infoMsgView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
        } else {
            dialogHandler = inflater.inflate(R.layout.dialog_full_msmt, null);
            // This object is of no use to us, it is here for its side effects
            @SuppressWarnings("unused") DeviceInfoRenderer renderer = new DeviceInfoRenderer(dialogHandler, batch, msmtIdx, context);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Not cancelable, so back presses and outside touches do not close it; only its buttons or
        // dismissDialog do, and only the buttons clear dialogOpen.
        builder.setCancelable(false);
        builder.setView(dialogHandler);
        // Both dialog kinds send the positive button to onDeleteConfirmed, and type decides there
        // whether anything is deleted.
        builder.setPositiveButton(confirm, (dialog, id) -> onDeleteConfirmed(type, batch, msmtIdx, dialog, id))
                .setNegativeButton(cancel, this::onDialogCancelled);
        // Create the AlertDialog object
        final AlertDialog alertDialog = builder.create();
        dialog = alertDialog;
        // Sets the text of both buttons to black when the dialog appears.
        alertDialog.setOnShowListener(dialog -> {
            Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setTextColor(Color.BLACK);
            button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setTextColor(Color.BLACK);
        });
        // An exception from show is logged and the dialog dismissed instead of being passed to the
        // caller.
        try {
            alertDialog.show();
        } catch (Exception e) {
            AppLog.logMessage(TAG, context, "i", "HH2: Dialog box dismissed");
            alertDialog.dismiss();
        }
    }

    /**
     * Closes the current dialog but keeps dialogOpen, dialogType and the saved row, so
     * restoreDialog can show it again.
     */
    void dismissDialog() {
        if (dialog != null && dialogOpen) {
            dialog.dismiss();
        }
    }

    boolean isDialogOpen() {
        return dialogOpen;
    }

    /**
     * Rebuilds a dialog for a saved row and type. The walk runs under ConnectionBatch.lock and
     * stops with j at the first row of the matching batch, so row - j is the group index; with
     * counts 3 and 2, row 4 gives j = 3 and group 1.
     */
    void restoreDialog(int row, int type) {
        ConnectionBatch selectedBatch = null;
        int j = 0;
        synchronized (ConnectionBatch.lock) {
            for (ConnectionBatch batch : measurements) {
                if (batch.getConfig().equals(Contact.instance) && isListed(batch)) {
                    int size = batch.getGroups(ConfigStore.plottable).size();
                    if (row < j + size) {
                        selectedBatch = batch;
                        break;
                    }
                    j += size;
                }
            }
        }
        // A row past the last group, for instance after groups were removed, finds no batch;
        // nothing is shown and dialogOpen keeps its value.
        if (selectedBatch == null) {
            AppLog.logMessage(TAG, context, "e", "Failed to find correct measurement to display after screen rotation");
            return;
        }
        final int selectedMeasurement = row - j;
        final ConnectionBatch selectedBatch1 = selectedBatch;
        String dialogTitle;
        String dialogMsg;
        String dialogConfirmText;
        String dialogCancelText;

        // Type 1 gives the delete dialog; any other value is shown as type 2.
        if (type == 1) {
            dialogTitle = "Delete Measurement Confirmation";
            dialogMsg = "You are asking to delete a measurement. Once deleted, it cannot be restored. Select 'Confirm Delete' to delete, 'Cancel' to do nothing";
            dialogConfirmText = "Confirm Delete";
            dialogCancelText = "Cancel";
            showDialog(dialogTitle, dialogMsg, dialogConfirmText, dialogCancelText, selectedMeasurement, selectedBatch1, type);
        } else {
            dialogTitle = "Full Measurement";
            dialogMsg = "";
            dialogConfirmText = "Close";
            dialogCancelText = "";
            showDialog(dialogTitle, dialogMsg, dialogConfirmText, dialogCancelText, selectedMeasurement, selectedBatch1, 2);
        }
    }

    void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
    }


    /**
     * Sums the group counts of listed batches that match Contact.instance, under
     * ConnectionBatch.lock. With displayAllMeasurements off, batches of 3 groups, 2 groups with
     * count 2 and limit 5, and 1 group give 4 rows.
     */
    @Override
    public int getItemCount() {
        int idx = 0;
        synchronized (ConnectionBatch.lock) {
            for (ConnectionBatch batch : measurements) {

                boolean add = ConfigStore.displayAllMeasurements || !(batch.getCount() == 2 && batch.getLimit() == 5);

                if (batch.getConfig().equals(Contact.instance) && add)
                    idx += batch.getGroups(ConfigStore.plottable).size();
            }
        }
        return idx;
    }

    /** The same sent-batch rule as getItemCount and onBindViewHolder, so rows map alike everywhere. */
    private static boolean isListed(ConnectionBatch batch) {
        // A batch is hidden only when it has count 2 and limit 5 and displayAllMeasurements is
        // off.
        return ConfigStore.displayAllMeasurements || !(batch.getCount() == 2 && batch.getLimit() == 5);
    }

    int getSelectedRow() {
        return selectedRow;
    }

    int getDialogType() {
        return dialogType;
    }
}
