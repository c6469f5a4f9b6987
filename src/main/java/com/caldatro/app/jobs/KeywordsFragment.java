/*
 * Edits the free-text keyword filter as a child screen of FiltersFragment, using the parent's
 * Apply and Back buttons. Once the view exists, it loads the stored Keywords setting into the
 * input and keeps it as the baseline. Apply stores the cleaned text and returns to the
 * refine-search screen. Back returns directly only while the text still matches the baseline;
 * otherwise it asks whether to discard the edit. The activity reference set in onCreate must exist
 * before setupViews styles the Apply button.
 */
package com.caldatro.app.jobs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

public class KeywordsFragment extends BaseFragment
{
    private MainActivity activity;
    private EditText keywordsInput;
    private FiltersFragment filtersFragment;
    private View rootView;
    private String savedKeywords;
    private AlertDialog dialog;

    private void setupViews()
    {
        // Empty baseline before the load, so navigateToMain compares against an empty string when
        // no keywords were ever stored.
        savedKeywords = "";
        filtersFragment = (FiltersFragment) getParentFragment();
        keywordsInput = rootView.findViewById(R.id.keywordsEditText);
        getPersistence().loadSetting("filter", "Keywords",
                this::onKeywordsFiltered);
        keywordsInput.setOnKeyListener(this::onKeyPressed);
        // The Apply and Back buttons live in the parent's view; when the parent has no view yet,
        // neither button gets this fragment's listeners.
        View filtersRootView = filtersFragment.getView();
        if(filtersRootView != null)
        {
            Button applyButton = filtersRootView.findViewById(R.id.applyButton);
            applyButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_primary_cta));
            applyButton.setClickable(true);
            applyButton.setOnClickListener(this::onApplyClicked);
            filtersRootView.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        }
    }

    /**
     * Callback of the persistence load; when nothing is stored, the input and the baseline stay as
     * they were.
     */
    private void onKeywordsFiltered(boolean isKeywordsLoaded, Object value)
    {
        if(isKeywordsLoaded)
        {
            keywordsInput.setText((String)value);
            savedKeywords = (String)value;
        }
    }

    private boolean onKeyPressed(View view, int keyCode, KeyEvent event)
    {
        // Enter only rewrites the input with its cleaned form and consumes the key, so nothing is
        // stored until Apply.
        if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
        {
            String inputText = readKeywords();
            keywordsInput.setText(inputText);
            return true;
        }
        return false;
    }

    private void onApplyClicked(View view)
    {
        String words = readKeywords();
        // The save callback ignores its result, so the screen switches without waiting for or
        // checking the write.
        getPersistence().saveRecord("filter", "Keywords",
                words, (isSaved, value) -> {});
        filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
    }

    private void onBackClicked(View view)
    {
        navigateToMain();
    }

    private void onDiscardClicked(View view)
    {
        dialog.dismiss();
        filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
    }

    private void onCancelClicked(View view)
    {
        dialog.dismiss();
    }

    public static KeywordsFragment newInstance()
    {
        return new KeywordsFragment();
    }

    private String readKeywords()
    {
        // Trims, turns each of ; \ / : * ? " < > | & . , into a space, then trims again; e.g. "
        // nurse, night." becomes "nurse  night", with the inner double space kept.
        return keywordsInput.getText().toString().trim().replaceAll(";|\\\\|/|:|\\*|\\?|\"|<|>|\\||&|\\.|,"," ").trim();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_keywords, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    @Override
    protected void navigateToMain()
    {
        // Compares the raw text, not the cleaned form, with the baseline. Any difference raises a
        // non-cancelable prompt whose Discard leaves without storing and whose Cancel stays on
        // this screen.
        String temp = keywordsInput.getText().toString();
        if(savedKeywords.equals(temp))
        {
            filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
        }
        else if(getContext() != null)
        {
            HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(activity,
                    getString(R.string.unsaved_changes), getString(R.string.discard));
            alertDialog.setPositiveButton(getString(R.string.discard)).setOnClickListener(this::onDiscardClicked);
            alertDialog.setNegativeButton(getString(R.string.cancel)).setOnClickListener(this::onCancelClicked);
            dialog = alertDialog.buildDialog();
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
