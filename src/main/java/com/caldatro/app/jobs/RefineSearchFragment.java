/*
 * Shows a summary of the job search filters inside FiltersFragment, with one row each for
 * keywords, categories, time period, location radius and job types. Each row's click goes to the
 * parent's showFilter with the matching filter type. After the view is created, it reads the job
 * type lists, the radius and the unit preference, wires the buttons and loads the saved filters.
 * The load callback writes each row's text and colours and mirrors the values into
 * SessionManager's assignment data. Reset, after a confirm dialog, clears stored filters and
 * restores the job types backup; Apply navigates to the jobs screen with the current job types and
 * radius.
 */
package com.caldatro.app.jobs;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.DateValue;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class RefineSearchFragment extends BaseFragment
{
    private MainActivity activity;
    private FiltersFragment filtersFragment;
    private View rootView;
    private TextView resetButton;
    /**
     * Current job type selection, handed to the job types filter and back through the arguments.
     */
    private List<AgencyJobTypes> jobTypes;
    /**
     * Backup of the job types; a selection that differs from it counts as a set filter, and reset
     * copies it back.
     */
    private List<AgencyJobTypes> originalJobTypes;
    /**
     * Radius taken from the arguments; onFiltersUpdated treats -1 as no change, and updateLocation
     * treats values at or above maxRadius as unset.
     */
    private int locationRadius;
    /**
     * Default and upper radius: 155 when miles are preferred, otherwise 250.
     */
    private int maxRadius;
    private boolean useMiles;
    private LinearLayout locationLayout;
    /**
     * Only one dialog is kept; showConfirmDialog dismisses a showing one before replacing it.
     */
    private AlertDialog dialog;

    /**
     * Maps row positions 1 to 5 (keywords, industry, time, location, job types) to the row's value
     * text; other positions log and return 0.
     */
    private int getValueViewId(int position)
    {
        switch(position)
        {
            case 1:
                return R.id.keywordsValues;
            case 2:
                return R.id.industryValues;
            case 3:
                return R.id.timeValues;
            case 4:
                return R.id.locationValues;
            case 5:
                return R.id.jobTypesValues;
            default:
                Log.e(ErrorLogger.getStepInfo(), "Invalid view id " + position);
                return 0;
        }
    }

    /**
     * Returns the row's image id and label id in that order, which resetAllFilters reads as [0]
     * and [1]; unknown positions log and give an empty array.
     */
    private int[] getRowViewIds(int position)
    {
        switch(position)
        {
            case 1:
                return new int[]{R.id.keywordsImage, R.id.keywordsText};
            case 2:
                return new int[]{R.id.industryImage, R.id.industryText};
            case 3:
                return new int[]{R.id.timeImage, R.id.timeText};
            case 4:
                return new int[]{R.id.locationImage, R.id.locationText};
            case 5:
                return new int[]{R.id.jobTypesImage, R.id.jobTypesText};
            default:
                Log.e(ErrorLogger.getStepInfo(), "Invalid view id " + position);
                return new int[0];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        filtersFragment = (FiltersFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_refine_search, container, false);
        return rootView;
    }

    @Override
    public void onResume()
    {
        // locationLayout is assigned in setupClickListeners during onViewCreated, which the
        // lifecycle runs before onResume.
        super.onResume();

        // If permission has been granted, show the option otherwise do not show it
        if((ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED) &&
                AppHelpers.isLocationEnabled(activity))
        {
            locationLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // Without permission, or with location turned off, the location filter is dropped from
            // the session data as well as hidden.
            SessionManager.getInstance().getAssignmentData().put(FiltersFragment.FilterType.LOCATION, null);
            locationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // The job types row is only made visible here, when the arguments ask for it.
            if(bundle.getBoolean("showJobTypes"))
            {
                view.findViewById(R.id.jobTypesLinear).setVisibility(View.VISIBLE);
            }
            jobTypes = bundle.getParcelableArrayList("jobTypes");
            originalJobTypes = bundle.getParcelableArrayList("jobTypesBackup");
            // The unit preference comes from shared preferences; without arguments, useMiles,
            // maxRadius and locationRadius keep their false and zero field defaults.
            useMiles = activity.getSharedPreferences("SP_FILE_TB", 0)
                    .getBoolean("PREFS_SET_MI", false);
            maxRadius = useMiles ? 155 : 250;
            // A missing Location argument means the default radius, e.g. 250 in kilometre mode.
            locationRadius = bundle.getInt("Location", maxRadius);
        }
        // Runs even without arguments, so the rows are still wired and filled.
        setupClickListeners();
    }

    /**
     * Creates and sets alert dialog.
     *
     * @param title the dialog title text.
     * @param message the dialog message text.
     * @param positiveText the positive button text.
     * @param negativeText the negative button text.
     * @param onPositiveClick the listener called when positive button clicked.
     */
    private void showConfirmDialog(String title, String message, String positiveText, String negativeText,
            View.OnClickListener onPositiveClick)
    {
        // Dismissing an existing dialog
        if((dialog != null) && dialog.isShowing())
        {
            // Cancelling dialogue if it is already active
            dialog.dismiss();
        }

        // The negative button only dismisses; the dialog is not cancelable, so one of the two
        // buttons must be used.
        View.OnClickListener onNegativeClick = this::onDialogDismiss;
        dialog = AppHelpers.createTwoButtonDialog(activity, title, message, positiveText, negativeText,
                onPositiveClick, onNegativeClick).buildDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void navigateToMain()
    {
        // Reuses the fragment's own arguments when present, so the values put below also stay in
        // them.
        Bundle bundle;
        if(getArguments() == null)
        {
            bundle = new Bundle();
        }
        else
        {
            bundle = getArguments();
        }

        bundle.putBoolean("search", true);
        // The cast needs jobTypes to be an ArrayList or null; the jobs screen receives
        // search=true, the current job types and the radius.
        bundle.putParcelableArrayList("jobTypes", (ArrayList<? extends Parcelable>) jobTypes);
        bundle.putInt("Location", locationRadius);
        Navigation.findNavController(rootView).navigate(R.id.action_filters_fragment_to_navigation_jobs, bundle);
    }

    private void setupClickListeners()
    {
        resetButton = rootView.findViewById(R.id.reset);
        rootView.findViewById(R.id.keywordsLinear).setOnClickListener(this::onKeywordsClick);
        rootView.findViewById(R.id.industryLinear).setOnClickListener(this::onCategoriesClick);
        rootView.findViewById(R.id.timeLinear).setOnClickListener(this::onTimeClick);
        rootView.findViewById(R.id.jobTypesLinear).setOnClickListener(this::onJobTypesClick);
        locationLayout = rootView.findViewById(R.id.locationLinear);
        locationLayout.setOnClickListener(this::onLocationClick);
        resetButton.setOnClickListener(this::onResetClick);
        View filterRootView = filtersFragment.getView();
        if(filterRootView != null)
        {
            Button applyButton = filterRootView.findViewById(R.id.applyButton);
            applyButton.setOnClickListener(this::onApplyClick);
        }
        // onFiltersUpdated fills in every row once the saved filters arrive.
        getPersistence().loadFilters(this::onFiltersUpdated);
    }

    private void onDialogDismiss(View view)
    {
        dialog.dismiss();
    }

    private void onKeywordsClick(View view)
    {
        filtersFragment.showFilter(FiltersFragment.FilterType.KEYWORDS, getArguments());
    }

    private void onCategoriesClick(View view)
    {
        filtersFragment.showFilter(FiltersFragment.FilterType.CATEGORIES, getArguments());
    }

    private void onTimeClick(View view)
    {
        filtersFragment.showFilter(FiltersFragment.FilterType.TIME_PERIOD, getArguments());
    }

    private void onJobTypesClick(View view)
    {
        Bundle bundle;
        if(getArguments() == null)
        {
            bundle = new Bundle();
        }
        else
        {
            bundle = getArguments();
        }
        // Passes both the working list and the backup, so the job types filter can edit one and
        // restore from the other.
        bundle.putParcelableArrayList("jobTypes", (ArrayList<? extends Parcelable>) jobTypes);
        bundle.putParcelableArrayList("jobTypesBackup", (ArrayList<? extends Parcelable>) originalJobTypes);
        filtersFragment.showFilter(FiltersFragment.FilterType.JOB_TYPE_AGENCY, bundle);
    }

    private void onLocationClick(View view)
    {
        Bundle bundle;
        if(getArguments() == null)
        {
            bundle = new Bundle();
        }
        else
        {
            bundle = getArguments();
        }
        // The location filter starts from the current radius.
        bundle.putInt("Location", locationRadius);
        filtersFragment.showFilter(FiltersFragment.FilterType.LOCATION, bundle);
    }

    private void onResetClick(View view)
    {
        // The positive button runs onConfirmReset; the negative one only closes the dialog.
        View.OnClickListener onPositiveClick = this::onConfirmReset;
        showConfirmDialog(getString(R.string.are_you_sure), getString(R.string.clear_all_set_filter),
                getString(R.string.clear_filters), getString(R.string.do_not_clear), onPositiveClick);
    }

    private void onApplyClick(View view)
    {
        navigateToMain();
    }

    /**
     * Callback of loadFilters; value is a map keyed by filtering, categories, from, to and radius,
     * any of which may be absent. When loading failed nothing changes; otherwise every row's text
     * and colours and the reset button's visibility are set from the map and the job type lists.
     */
    private void onFiltersUpdated(boolean isFiltersLoaded, Object value)
    {
        if(isFiltersLoaded)
        {
            // Set when any filter differs from its default, so the reset button is shown
            boolean isSet = false;
            @SuppressWarnings("unchecked")
            HashMap<String, Object> filters = (HashMap<String, Object>) value;
            List<String> words;
            List<String> categoriesList;
            // Covers rows 1 to 4; the job types row, position 5, is handled after the loop.
            for(int i = 1; i < 5; i++)
            {
                // An empty filterValue makes the row grey with Any; savedValue is what goes into
                // the session data.
                String filterValue = "";
                Object savedValue = null;
                switch(i)
                {
                    case 1:
                        words = (List<String>) filters.get("filtering");
                        if(words != null)
                        {
                            // List text like "[night, nurse]" loses its brackets and commas to
                            // give "night nurse", which is split on whitespace into the session
                            // list. A non-null list marks the filter set even when it is empty.
                            String wordsStr = words.toString();
                            filterValue = wordsStr.substring(1, wordsStr.length() - 1).replace(",", "");
                            isSet = true;
                        }
                        if(!filterValue.isEmpty())
                        {
                            savedValue = new ArrayList<>(Arrays.asList(filterValue.split("\\s+")));
                        }
                        SessionManager.getInstance().getAssignmentData()
                                .put(FiltersFragment.FilterType.KEYWORDS, savedValue);
                        break;
                    case 2:
                        categoriesList = (List<String>) filters.get("categories");
                        if(categoriesList != null)
                        {
                            String categories = categoriesList.toString();
                            filterValue = categories.substring(1, categories.length() - 1);
                            isSet = true;
                        }
                        SessionManager.getInstance().getAssignmentData()
                                .put(FiltersFragment.FilterType.CATEGORIES, categoriesList);
                        break;
                    case 3:
                        // Both bounds use the same pattern; a missing bound stays null and is
                        // passed to the JobRequester checks as is.
                        String fromDate = (String) filters.get("from");
                        String toDate = (String) filters.get("to");
                        Calendar from = null, to = null;
                        if(fromDate != null)
                        {
                            from = DateValue.parseDate(fromDate, "yyyy-MM-dd HH:mm:ss");
                        }
                        if(toDate != null)
                        {
                            to = DateValue.parseDate(toDate, "yyyy-MM-dd HH:mm:ss");
                        }
                        // Builds "from-date from-time - to-date to-time", leaving out each part
                        // the JobRequester checks reject. With only both times kept, the text is
                        // "HH:mm - HH:mm": the to-time gets " - " when no dash is in the text yet,
                        // and a plain space after a to-date.
                        if(!JobRequester.isDefaultDate(from))
                        {
                            filterValue += DateValue.formatDate(from, "dd MMM yyyy");
                        }
                        if(!JobRequester.isZeroOrMaxSecond(from))
                        {
                            if(!filterValue.isEmpty())
                            {
                                filterValue += " ";
                            }
                            filterValue += DateValue.formatDate(from, "HH:mm");
                        }
                        if(!JobRequester.isDefaultDate(to))
                        {
                            if(!filterValue.isEmpty())
                            {
                                filterValue += " - ";
                            }
                            filterValue += DateValue.formatDate(to, "dd MMM yyyy");
                        }
                        if(!JobRequester.isZeroOrMaxSecond(to))
                        {
                            if(!filterValue.isEmpty())
                            {
                                if(!filterValue.contains("-"))
                                {
                                    filterValue += " - ";
                                }
                                else
                                {
                                    filterValue += " ";
                                }
                            }
                            filterValue += DateValue.formatDate(to, "HH:mm");
                        }
                        if(!filterValue.isEmpty())
                        {
                            isSet = true;
                        }
                        // The session stores the time period's display text, which is empty when
                        // no bound is shown.
                        SessionManager.getInstance().getAssignmentData()
                                .put(FiltersFragment.FilterType.TIME_PERIOD, filterValue);
                        break;
                    case 4:
                        // Stored radius, or the unit default when none is saved.
                        int savedRadius;
                        if(filters.get("radius") != null)
                        {
                            savedRadius = (int) filters.get("radius");
                        }
                        else
                        {
                            savedRadius = useMiles ? 155 : 250;
                        }
                        // A radius from the arguments that differs from the saved one and is not
                        // -1 overwrites the map value and marks the filter set; e.g. saved 250
                        // with locationRadius 100 gives 100.
                        if((locationRadius != savedRadius) && (locationRadius != -1))
                        {
                            filters.put("radius", locationRadius);
                            isSet = true;
                        }
                        // The radius is shown unless locationRadius is 250. In miles mode the
                        // number goes through kmToMiles before the unit is added; in kilometre
                        // mode 100 shows as "100km".
                        if((filters.get("radius") != null) &&
                                (locationRadius != 250))
                        {
                            filterValue = String.valueOf(filters.get("radius"));
                        }
                        if(!filterValue.isEmpty())
                        {
                            String unit = (useMiles) ? "mi" : "km";
                            int radius = Integer.parseInt(filterValue);
                            if(useMiles)
                            {
                                radius = AppHelpers.kmToMiles(radius);
                            }
                            filterValue = radius + unit;

                        }
                        if(!filterValue.isEmpty())
                        {
                            savedValue = filterValue;
                        }
                        // The session gets the display text, such as "100km", or null.
                        SessionManager.getInstance().getAssignmentData()
                                .put(FiltersFragment.FilterType.LOCATION, savedValue);
                        break;
                    default:
                        String err = "Invalid option: " + i;
                        Log.w(ErrorLogger.getStepInfo(), err);
                        ErrorLogger.setCustomKey("RefineSearchFragment::initializes", err);
                        break;
                }
                // Each row's image and label turn primary when the row has a value and grey
                // otherwise; any id that is not an ImageView is cast to TextView.
                int[] viewIds = getRowViewIds(i);
                for(int j : viewIds)
                {
                    View temp = rootView.findViewById(j);
                    int color = (filterValue.isEmpty()) ? R.color.passiveGrey : R.color.primaryColor;
                    int textColor = (filterValue.isEmpty()) ? R.color.deepGrey : R.color.primaryColor;
                    if(temp instanceof ImageView)
                    {
                        ((ImageView) temp).setColorFilter(ContextCompat.getColor(activity, color));
                    }
                    else
                    {
                        ((TextView) temp).setTextColor(ContextCompat.getColor(activity, textColor));
                    }
                }
                if(filterValue.isEmpty())
                {
                    filterValue = getString(R.string.any);
                }
                TextView text = rootView.findViewById(getValueViewId(i));
                text.setText(filterValue);
            }
            // Skipped when the arguments gave no job types; otherwise a selection different from
            // the backup counts as set.
            if(jobTypes != null)
            {
                if(!jobTypes.equals(originalJobTypes))
                {
                    isSet = true;
                }
                // The test runs on the list's toString, so the row shows preferences applied
                // whenever any item's text contains core or optional.
                boolean containsCore = jobTypes.toString().contains("core");
                boolean containsOptional = jobTypes.toString().contains("optional");

                TextView valueText = rootView.findViewById(R.id.jobTypesValues);
                TextView filterText = rootView.findViewById(R.id.jobTypesText);
                ImageView filterImage;
                if(containsCore || containsOptional)
                {
                    valueText.setText(R.string.preferences_applied);
                    filterImage = rootView.findViewById(R.id.jobTypesImage);
                    int color = R.color.primaryColor;
                    filterImage.setColorFilter(ContextCompat.getColor(activity, color));
                    filterText.setTextColor(ContextCompat.getColor(activity, color));
                }
                else
                {
                    filterImage = rootView.findViewById(R.id.jobTypesImage);
                    resetRowStyle(filterImage, filterText, valueText, getString(R.string.any));
                }
            }
            // INVISIBLE hides the reset button but keeps its layout space.
            if(!isSet)
            {
                resetButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                resetButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dismisses the dialog and resets all filters to defaults.
     */
    private void onConfirmReset(View view)
    {
        dialog.dismiss();
        resetAllFilters();
    }

    /**
     * Resets all filters to defaults.
     */
    private void resetAllFilters()
    {
        // Keywords, categories and time period are stored as null, while location goes through
        // onLocationResult instead.
        resetButton.setVisibility(View.INVISIBLE);
        getPersistence().saveRecord("filter", "Keywords",
                null, (isSaved, o) -> {});
        getPersistence().saveRecord("filter", "Categories",
                null, (isSaved, o) -> {});
        getPersistence().saveRecord("filter", "Time Period",
                null, (isSaved, value) ->{});
        // Location is not cleared here: an existing stored value is written back and displayed;
        // otherwise null is stored and the row is reset through maxRadius.
        getPersistence().loadSetting("filter", "Location", this::onLocationResult);

        // Set defaults for rows 1 - 3
        for(int i = 1; i < 4; i++)
        {
            // Rows 1 to 3 go back to grey with Any; location follows from onLocationResult, and
            // job types from updateJobTypesSummary.
            int[] viewIds = getRowViewIds(i);
            ImageView imageView = rootView.findViewById(viewIds[0]);
            TextView textView = rootView.findViewById(viewIds[1]);
            TextView valueView = rootView.findViewById(getValueViewId(i));
            resetRowStyle(imageView, textView, valueView, getString(R.string.any));
        }
        updateJobTypesSummary();
    }

    /**
     * Processes the stored location radius.
     *
     * @param isLocationLoaded if the location record exists.
     * @param value the location radius value.
     */
    private void onLocationResult(boolean isLocationLoaded, Object value)
    {
        // If there is location set, update it; otherwise set default.
        if(isLocationLoaded)
        {
            // The stored value must be a numeric string, since Integer.parseInt throws
            // NumberFormatException on anything else.
            getPersistence().saveRecord("filter", "Location",
                    (String) value, (isSaved, o) -> {});
            updateLocation(Integer.parseInt((String) value));
        }
        else
        {
            getPersistence().saveRecord("filter", "Location",
                    null, (isSaved, o) -> {});
            updateLocation(maxRadius);
        }
    }

    /**
     * Updates the location filter for row 4, according to its radius.
     *
     * @param radius the radius to be set in the row.
     */
    private void updateLocation(int radius)
    {
        // Stores the radius before styling; values below maxRadius count as set. For example, 100
        // in kilometre mode shows "100km", while 250 resets the row to Any.
        locationRadius = radius;
        ImageView locationRowImage = rootView.findViewById(R.id.locationImage);
        TextView locationRowText = rootView.findViewById(R.id.locationText);
        TextView locationRowValue = rootView.findViewById(R.id.locationValues);

        // Only update it if it is set and not default
        if(locationRadius < maxRadius)
        {
            locationRowImage.setColorFilter(ContextCompat.getColor(activity, R.color.primaryColor));
            locationRowText.setTextColor(ContextCompat.getColor(activity, R.color.primaryColor));
            String unit = (useMiles) ? "mi" : "km";
            int distance = useMiles ? AppHelpers.kmToMiles(locationRadius) : locationRadius;
            locationRowValue.setText(distance + unit);
        }
        else if(getContext() != null)
        {
            // getString needs an attached context, so a detached fragment leaves the row
            // unchanged.
            resetRowStyle(locationRowImage, locationRowText, locationRowValue, getString(R.string.any));
        }
    }

    /**
     * Restores the job types from the backup and updates the job types row.
     */
    private void updateJobTypesSummary()
    {
        // Does nothing unless both lists exist; otherwise the working list becomes a
        // JobRequester.cloneList copy of the backup.
        if((jobTypes != null) && (originalJobTypes != null))
        {
            try
            {
                jobTypes = JobRequester.cloneList(originalJobTypes);
            }
            catch(CloneNotSupportedException e)
            {
                // If cloning fails, the error is logged and jobTypes keeps its current selection,
                // which still drives the row below.
                Log.e(ErrorLogger.getStepInfo(), "CloneNotSupportedException", e);
                ErrorLogger.logException(e);
            }
            boolean containsCore = jobTypes.toString().contains("core");
            boolean containsOptional = jobTypes.toString().contains("optional");
            ImageView jobTypesImage = rootView.findViewById(R.id.jobTypesImage);
            TextView jobTypesText = rootView.findViewById(R.id.jobTypesText);
            TextView jobTypesValues = rootView.findViewById(R.id.jobTypesValues);
            // Same core or optional toString test as in onFiltersUpdated.
            if(containsCore || containsOptional)
            {
                jobTypesImage.setColorFilter(ContextCompat.getColor(activity, R.color.primaryColor));
                jobTypesText.setTextColor(ContextCompat.getColor(activity, R.color.primaryColor));
                jobTypesValues.setText(R.string.preferences_applied);
            }
            else
            {
                jobTypesImage.setColorFilter(ContextCompat.getColor(activity, R.color.passiveGrey));
                jobTypesText.setTextColor(ContextCompat.getColor(activity, R.color.deepGrey));
                jobTypesValues.setText(R.string.any);
            }
        }
    }

    /**
     * Resets a filter row to defaults.
     *
     * @param row the row image view to be reset.
     * @param description the row text view to be reset.
     * @param value the row value text view to be reset.
     * @param defaultText the default text.
     */
    private void resetRowStyle(ImageView row, TextView description, TextView value, String defaultText)
    {
        // A grey image, a deep-grey label and the given text mark a row as unset.
        row.setColorFilter(ContextCompat.getColor(activity, R.color.passiveGrey));
        description.setTextColor(ContextCompat.getColor(activity, R.color.deepGrey));
        value.setText(defaultText);
    }

    public static RefineSearchFragment newInstance()
    {
        return new RefineSearchFragment();
    }
}
