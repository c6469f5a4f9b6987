/*
 * Shows Message items in a list, where each row gets the sender name, the message body, a read
 * marker and a short relative date. getView recycles or inflates the row from the constructor's
 * layout and calls formatRelativeDate. That method parses the message's date string through
 * DateValue and compares it with the current time.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.caldatro.hws.workerapp.R;
import com.caldatro.app.model.Message;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageListAdapter extends ArrayAdapter<Message> {
    private final int layoutResId;
    private final Context context;

    public MessageListAdapter(Context context, List<Message> messagesList, int layoutResId) {
        super(context, layoutResId, messagesList);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    /**
     * The date string must match yyyy-MM-dd HH:mm:ss and is read as UTC. The gap to now is cut to
     * whole elapsed days, so 30 hours ago gives 1 day and "yesterday". A message from 23 hours ago
     * gives 0 and "today", even when it fell on the previous calendar date.
     */
    private String formatRelativeDate(String message) {
        DateValue msgDate = new DateValue(message, "yyyy-MM-dd HH:mm:ss");
        Calendar hour = Calendar.getInstance();

        // Diff time to days
        long diffTimeToDays = TimeUnit.MILLISECONDS.toDays(hour.getTimeInMillis() - msgDate.getCalendar().getTimeInMillis());
        String relativeDate;

        if (diffTimeToDays < 1) { // Less than one day should indicate "today"
            relativeDate = "today";
        } else if (diffTimeToDays < 2) { // Less than two days should indicate "yesterday"
            relativeDate = "yesterday";
        } else if (diffTimeToDays < 365) { // Less than a year should indicate "dd MMM"
            // From 2 to 364 whole days, the day and short month name are shown, formatted in the
            // default time zone and locale.
            relativeDate = DateValue.formatDate(msgDate.getCalendar(), "dd MMM");
        } else { // One year or more should indicate only "+1year"
            relativeDate = "+1year";
        }

        return relativeDate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when the list has no recycled row to reuse.
        if (null == convertView) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutResId, null);
        }

        final Message message = getItem(position);

        if (null != message) {
            TextView title = (TextView) convertView.findViewById(R.id.title);
            ImageView read = (ImageView) convertView.findViewById(com.caldatro.hws.workerapp.R.id.read);
            TextView body = (TextView) convertView.findViewById(com.caldatro.hws.workerapp.R.id.body);
            TextView date = (TextView) convertView.findViewById(com.caldatro.hws.workerapp.R.id.date);

            title.setText(message.getSenderName());
            body.setText(message.getMessage());

            // An unread message hides the icon with INVISIBLE, which keeps its space, so the row
            // layout does not shift between read and unread messages.
            if (message.isRead()) {
                read.setColorFilter(ContextCompat.getColor(context, com.caldatro.hws.workerapp.R.color.primaryColor));
                read.setVisibility(View.VISIBLE);
            } else {
                read.setVisibility(View.INVISIBLE);
            }

            date.setText(formatRelativeDate(message.getDate()));
        }

        return convertView;
    }
}
