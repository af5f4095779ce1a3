/*
 * Turns a list of charging log entries into RecyclerView rows, each a single text view. A row
 * shows the plug-in time and level and the gap since the previous entry's unplug, then either
 * CHARGING or an orange line with the unplug time, level and charge duration. Rows read their
 * predecessor, so the display depends on the order of the list given to setItems; before that call
 * the list is null and the count is zero.
 */
package com.privetro.batterylevelnotifier;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

    private List<LogEntry> items;
    private LayoutInflater inflater;

    /**
     * The inflater is created once and reused for every row.
     */
    LogAdapter(Context context) { inflater = LayoutInflater.from(context); }

    public class LogViewHolder extends RecyclerView.ViewHolder {
        TextView logText;

        LogViewHolder(View itemView) {
            super(itemView);
            logText = itemView.findViewById(R.id.tvLogEntry);
        }
    }

    @Override
    public LogAdapter.LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recyclerview_row, parent, false);
        return new LogAdapter.LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LogAdapter.LogViewHolder holder, int position) {
        if (items != null) {
            LogEntry logEntry = items.get(position);

            String pre = "", logString;

            if (position > 0) {
                LogEntry logEntryPre = items.get(position-1);
                // Seconds between this entry's plug-in and the previous entry's unplug; the first
                // row has no predecessor and keeps an empty prefix.
                long timeDiff = (logEntry.pTime - logEntryPre.uTime)/1000;

                if(timeDiff < 3600) {
                    // For example, 125 seconds gives " 2m05s".
                    pre = String.format("battery: %2dm%02ds", timeDiff/60, timeDiff%60);
                } else if(timeDiff < 24*3600) {
                    // The time is rounded to the nearest minute, or below to the nearest hour,
                    // before it is split, so 59.5 minutes carry into the next hour.
                    int minutes = Math.round((float)timeDiff/60);
                    pre = String.format("battery: %2dh%02dm", minutes/60, minutes%60);
                } else {
                    // Rounded to whole hours, so 88200 seconds (24.5 hours) becomes 25 hours and
                    // shows " 1d01h".
                    int hours = Math.round((float)timeDiff/3600);
                    pre = String.format("battery: %2dd%02dh", hours/24, hours%24);
                }
            }


            String startTimeText = DateFormat.format("yyyy-MM-dd EE HH:mm",logEntry.pTime).toString();
            String endTimeText = DateFormat.format("yyyy-MM-dd EE HH:mm",logEntry.uTime).toString();
            // Charge duration in seconds; it is zero for an entry still charging, whose two times
            // are equal.
            long delta = (logEntry.uTime - logEntry.pTime)/1000;
            String diffText;

            if(delta < 3600) {
                diffText = String.format("%2dm%02ds", delta/60, delta%60);
            } else {
                // For example, 5430 seconds is 90.5 minutes, which rounds to 91 and gives "
                // 1h31m".
                int minutes = Math.round((float)delta/60);
                diffText = String.format("%2dh%02dm", minutes/60, minutes%60);
            }

            // Equal plug and unplug times mark an entry written at plug-in and not yet closed by
            // an unplug.
            if(logEntry.pTime == logEntry.uTime) {
                holder.logText.setText(String.format("P: %s [%d%%...] %s\nCHARGING",
                        startTimeText, logEntry.pLevel, pre));
            } else {
                logString = String.format("P: %s [%d%%...] %s\nU: %s [...%d%%] charged: %s",
                    startTimeText, logEntry.pLevel, pre, endTimeText, logEntry.uLevel, diffText);

                // SPANNABLE makes the stored text a Spannable, which the cast below relies on.
                holder.logText.setText(logString, TextView.BufferType.SPANNABLE);

                Spannable text = (Spannable) holder.logText.getText();
                // The span runs from the newline to the end, so the whole unplug line is coloured.
                int start = logString.indexOf("\n");
                int end = logString.length();
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(255, 160, 64));
                text.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else {
            holder.logText.setText("---");    // if still no data (initial state)
        }
    }

    /**
     * Unlike getItemCount this does not check for a null list, so setItems must have been called
     * first.
     */
    public LogEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Keeps the given list itself and asks for every row to be rebound.
     */
    void setItems(List<LogEntry> logs){
        items = logs;
        notifyDataSetChanged();
    }
}
