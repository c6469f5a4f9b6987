/*
 * Shows a dialog in which the user picks one string from a wheel-style NumberPicker, and reports
 * the chosen string through a callback. newInstance stores the items and a height fraction in the
 * fragment arguments, and the setters store button labels and listeners in fields. onStart then
 * reads all of these to fill and style the picker, wire the buttons and size the window. The
 * picker's range runs from 0 to the last item index, so its value indexes the items array
 * directly.
 */
package com.caldatro.app.tools;

import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caldatro.hws.workerapp.R;

import java.lang.reflect.Field;

public class PickerDialogFragment extends DialogFragment {
    private Button negativeButton, positiveButton, neutralButton;
    private NumberPicker picker;
    private String title, positiveLabel, negativeLabel, neutralLabel;
    private TextView titleView;
    private View.OnClickListener negativeListener;
    private ItemPickedListener positiveListener, neutralListener;
    private View divider;

    /**
     * Receives the item text, not its index.
     */
    public interface ItemPickedListener {
        void onItemPicked(String item);
    }

    /**
     * height is a fraction of the activity content view's height; for example, 0.5 on a
     * 1600-pixel-tall content view gives an 800-pixel dialog.
     */
    public static PickerDialogFragment newInstance(String[] items, double height) {
        PickerDialogFragment f = new PickerDialogFragment();
        Bundle args = new Bundle();

        args.putStringArray("ARGS_LIST", items);
        args.putDouble("ARGS_HEIGHT", height);

        f.setArguments(args);

        return f;
    }

    /**
     * positiveListener must be set before the button is clicked, since it is called without a null
     * check.
     */
    private void onPositiveClicked(String[] items, View v) {
        String item = items[picker.getValue()];

        positiveListener.onItemPicked(item);
    }

    private void onNeutralClicked(String[] items, View v) {
        String item = items[picker.getValue()];

        neutralListener.onItemPicked(item);
    }

    /**
     * The label and listener are only stored; they take effect when onStart wires the buttons, so
     * this must be called before the dialog is shown.
     */
    public void setNegativeListener(final String label, final View.OnClickListener onClickListener) {
        negativeLabel = label;
        negativeListener = onClickListener;
    }

    public void setPositiveListener(final String label, final ItemPickedListener onClickListener) {
        positiveLabel = label;
        positiveListener = onClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, R.style.CustomProgressDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_picker, container, false);

        titleView = (TextView) rootView.findViewById(R.id.dialogPickerTitle);
        picker = (NumberPicker) rootView.findViewById(R.id.dialogPickerList);
        divider = rootView.findViewById(R.id.dialogPickerFooterCenterBorder);
        positiveButton = (Button) rootView.findViewById(R.id.dialogPickerPositiveButton);
        negativeButton = (Button) rootView.findViewById(R.id.dialogPickerNegativeButton);
        neutralButton = (Button) rootView.findViewById(R.id.dialogPickerNeutralButton);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle bundle = this.getArguments();
        // The array must not be empty, because with no items the maximum value would be -1, below
        // the minimum of 0.
        String [] items = bundle.getStringArray("ARGS_LIST");

        picker.setMinValue(0);
        picker.setMaxValue(items.length - 1);
        picker.setDisplayedValues(items);

        // Set divider color to app primary color
        for (final Field pf : picker.getClass().getDeclaredFields()) {
            try {
                // Private NumberPicker fields are matched by exact name; when a name differs,
                // neither branch runs, and any reflection error is logged while the picker keeps
                // its default look.
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);

                    ColorDrawable colorDrawable = new ColorDrawable(AppHelpers.getColor(getContext(), R.color.primaryColor));
                    pf.set(picker, colorDrawable);
                } else if (pf.getName().equals("mSelectorWheelPaint")) {
                    pf.setAccessible(true);

                    // The existing Paint is recoloured in place rather than replaced, so the wheel
                    // keeps its other paint settings.
                    Paint textPainter = (Paint) pf.get(picker);
                    textPainter.setColor(AppHelpers.getColor(getContext(), R.color.black));
                }
            } catch(Exception e) {
                Log.e(ErrorLogger.getStepInfo(), "NumberPicker divider color error!!", e);
                ErrorLogger.logError("CustomPicketDialog", e);
            }
        }

        // The inline EditText draws the selected value apart from the wheel paint, so its colour
        // is set separately, and invalidate redraws the picker with the new colours.
        for (int i = 0; i < picker.getChildCount(); ++i) {
            View currentChild = picker.getChildAt(i);

            if (currentChild instanceof EditText){
                ((EditText) currentChild).setTextColor(AppHelpers.getColor(getContext(), R.color.black));
                picker.invalidate();
            }
        }

        titleView.setText(title);
        titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        positiveButton.setText(positiveLabel);
        // The lambdas capture the items array read above, so each click maps the current picker
        // value back to its string.
        positiveButton.setOnClickListener(v -> onPositiveClicked(items, v));
        negativeButton.setText(negativeLabel);
        negativeButton.setOnClickListener(negativeListener);
        neutralButton.setText(neutralLabel);
        neutralButton.setOnClickListener(v -> onNeutralClicked(items, v));

        // Some extra UI adaptation when neutral button is set
        if (neutralLabel != null) {
            // When a neutral label is set, only the neutral button shows; the positive and
            // negative buttons and the divider are hidden but keep their space.
            divider.setVisibility(View.INVISIBLE);
            positiveButton.setVisibility(View.INVISIBLE);
            negativeButton.setVisibility(View.INVISIBLE);
            neutralButton.setVisibility(View.VISIBLE);
        }

        View parentLayout = getActivity().getWindow().findViewById(android.R.id.content);
        Dialog currentDialog = getDialog();

        if (currentDialog != null) {
            // The window takes 90% of the content view's width and the stored fraction of its
            // height, both measured when onStart runs.
            currentDialog.getWindow().setLayout((int)(parentLayout.getWidth() * 0.9d), (int)(bundle.getDouble("ARGS_HEIGHT") * parentLayout.getHeight()));
        }
    }
}
