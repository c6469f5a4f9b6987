/*
 * Builds an AlertDialog around an inflated custom layout that holds a title, a content text and
 * three buttons. A constructor inflates the view and fills the texts. Each set*Button method
 * labels its button, makes it visible and returns it, so the caller can attach a click listener.
 * buildDialog then creates the dialog from the builder. The buttons live in the custom view rather
 * than in the builder's own button slots, so any click handling is the caller's job.
 */
package com.caldatro.app.tools;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldatro.hws.workerapp.R;

public class HorizontalAlertDialog {
    private TextView contentView, titleView;
    private Button
            negativeButton,
            positiveButton,
            neutralButton;

    private final AlertDialog.Builder builder;

    public HorizontalAlertDialog(Activity activity, int layoutId, String title, String content) {
        builder = new AlertDialog.Builder(activity);
        // The layout passed here must contain the five ids read in bindViews, because the text
        // calls below use the title and content views directly.
        View customDialog = activity.getLayoutInflater().inflate(layoutId, null);

        bindViews(customDialog);

        titleView.setText(title);
        contentView.setText(content);

        builder.setView(customDialog);
    }

    public HorizontalAlertDialog(Activity activity, String title, CharSequence content) {
        builder = new AlertDialog.Builder(activity);
        View customDialog = activity.getLayoutInflater().inflate(R.layout.custom_alert_dialog_horizontal, null);

        bindViews(customDialog);

        // A null title becomes empty text here, while the first constructor passes its title
        // through unchanged.
        if (title == null) {
            title = "";
        }

        titleView.setText(title);
        contentView.setText(content);

        builder.setView(customDialog);
    }

    private void bindViews(View view) {
        negativeButton = (Button)view.findViewById(R.id.negativeButton);
        positiveButton = (Button)view.findViewById(R.id.positiveButton);
        neutralButton = (Button)view.findViewById(R.id.neutralButton);
        titleView = (TextView)view.findViewById(R.id.title);
        contentView = (TextView)view.findViewById(R.id.content);
    }

    public AlertDialog buildDialog() {
        return builder.create();
    }

    /**
     * The button is returned as a View so the caller can set its click listener.
     */
    public View setNegativeButton(String text) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
        return negativeButton;
    }

    public View setNeutralButton(String text) {
        neutralButton.setText(text);
        neutralButton.setVisibility(View.VISIBLE);
        return neutralButton;
    }

    public View setPositiveButton(String text) {
        positiveButton.setText(text);
        positiveButton.setVisibility(View.VISIBLE);
        return positiveButton;
    }
}
