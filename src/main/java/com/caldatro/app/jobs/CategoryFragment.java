/*
 * Shows job-opening categories as a selectable list inside the parent filters fragment, and saves
 * the chosen labels as the "Categories" filter setting. Loading starts in onViewCreated:
 * loadCategories sends a paged request, and the callback appends each page to both the adapter and
 * the items field, then reapplies the saved selection to the new rows. A row's size holds its
 * selection state: 0 means selected and 4 means not selected. The select-all and deselect-all
 * texts are recoloured from a count of size-0 rows. Apply joins the selected labels with commas
 * and stores them, while back or a request failure goes through navigateToMain, which asks before
 * dropping unsaved changes.
 */
package com.caldatro.app.jobs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.model.TextStyle;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.network.TokenRefreshHandler;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.SelectableRowAdapter;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class CategoryFragment extends BaseFragment {
    private android.view.View rootView;
    private MainActivity activity;
    private FiltersFragment filtersFragment;
    /**
     * Start index sent with each request; it is reset to 0 in setupViews and raised by 999 for
     * each further page.
     */
    private int offset;
    /**
     * Set once a page comes back with no hits, and from then on it stops onBottomReached from
     * requesting more.
     */
    private boolean endReached;
    private SelectableRowAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView selectAllText;
    private TextView deselectAllText;
    /**
     * Set by any row toggle or by select/deselect all; while true, navigateToMain shows the
     * unsaved-changes dialog instead of leaving directly.
     */
    private boolean hasChanges;
    /**
     * Every row loaded so far, in adapter order, so index i here is row i in the adapter; the
     * select-all loop, the restore loop and onApplyClicked all rely on this.
     */
    private ArrayList<TextStyle> items;
    /**
     * Kept so the discard and cancel handlers can close the dialog that navigateToMain last built.
     */
    private AlertDialog unsavedDialog;
    /**Current selection state.*/
    private SelectionState selection;

    /**
     * Handles the categories request. Success parses the paged hits; other outcomes stop the
     * spinner, show a red snack bar and leave through navigateToMain, except a 401, which starts a
     * token refresh instead.
     */
    private final ApiCallback callback = new ApiCallback() {
        @Override
        public void onFailure(Throwable error) {
            dismissProgress();
            // A detached fragment has no context and getString would fail, so the message and
            // navigation are skipped then.
            if (getContext() != null) {
                activity.showSnackBar(
                        getString(R.string.error),
                        getString(R.string.server_error),
                        Snackbar.LENGTH_SHORT,
                        R.color.red,
                        null);
                // With unsaved changes this shows the discard dialog rather than leaving at once.
                navigateToMain();
            }
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String call) {
            ResponseBody r;

            dismissProgress();
            // A null body is passed to onError, which reads the status code and error text from
            // the response instead.
            if ((r = response.body())!=null) {
                try {
                    JsonObject mainObject = AppHelpers.parseJsonObject(r.string());

                    android.util.Log.d(ErrorLogger.getStepInfo(), response.code() + "::" + mainObject.toString());
                    // The reply must hold data.results.hits; a missing key at any of these levels
                    // is handled as an error through onError.
                    if (mainObject.has("data")) {
                        if (mainObject.get("data").getAsJsonObject().has("results")) {
                            if (mainObject.get("data").getAsJsonObject().get("results").getAsJsonObject().has("hits")) {
                                JsonArray hits;
                                // This local list holds only the current page. The field of the
                                // same name collects every page, and the restore below walks only
                                // this page's rows in that field.
                                List<TextStyle> items = new ArrayList<>();

                                // get hits in a numeric array
                                hits = mainObject.get("data").getAsJsonObject().get("results").getAsJsonObject().get("hits").getAsJsonArray();
                                if (hits.size() > 0) {
                                    // loop through the hits
                                    for (JsonElement obj : hits) {
                                        // Each hit is read as a plain string label. New rows start
                                        // with the size of the current selection state: 0 if
                                        // select all was last pressed, otherwise 4, so they appear
                                        // unselected.
                                        TextStyle h = new TextStyle(obj.getAsString(), selection.size);
                                        items.add(h);
                                    }
                                    // Index in the field list where this page begins, taken before
                                    // the page is appended; with 999 rows already loaded, the
                                    // restore loop below checks indices 999 up to 999 plus this
                                    // page's size.
                                    int start = CategoryFragment.this.items.size();
                                    // The adapter and the field receive the same rows in the same
                                    // order, which keeps their indices aligned for updateRow.
                                    adapter.addRows(items);
                                    CategoryFragment.this.items.addAll(items);
                                    // Applies the saved selection to each new page. A saved
                                    // "Retail,Bar" becomes ["Retail", "Bar"]. An empty value
                                    // leaves filtersList null, so nothing is restored and the
                                    // buttons are not refreshed.
                                    getPersistence().loadSetting("filter", "Categories", (result, data) -> {
                                        if (result) {
                                            String filters = (String)data;
                                            List<String> filtersList = null;

                                            if (!filters.isEmpty())
                                                filtersList = new ArrayList<>(Arrays.asList(filters.split(",")));
                                            int length = start + items.size();
                                            if (filtersList!=null&&!filtersList.isEmpty()) {
                                                String listString = filtersList.toString();

                                                // The break after a match means each saved label
                                                // selects at most one row of this page, the first
                                                // one carrying that exact label.
                                                for (String part: filtersList) {
                                                    for (int i=start;i<length;i++) {
                                                        // First check if the filter category represents a category in our local list. If not, no need to search locally.
                                                        if (listString.contains(CategoryFragment.this.items.get(i).getLabel())) {
                                                            TextStyle style = CategoryFragment.this.items.get(i);
                                                            // Now check if it's also the same category
                                                            if (part.equals(style.getLabel())) {
                                                                // Size 0 marks the row selected, the same value
                                                                // onApplyClicked collects.
                                                                style.setSize(0);
                                                                adapter.updateRow(i, style);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                // Make sure that any reset in list is followed by an update.
                                                updateSelectionState();
                                            }
                                        }
                                    });
                                    // Once a non-empty page arrives, the parent's apply button
                                    // gets the primary style and becomes clickable; if the parent
                                    // has no view yet, this step is skipped.
                                    View view = (filtersFragment.getView());

                                    if (view!=null){
                                        Button apply = view.findViewById(R.id.applyButton);

                                        apply.setBackground(ContextCompat.getDrawable(activity,R.drawable.button_primary_cta));
                                        apply.setClickable(true);
                                    }
                                } else {
                                    // An empty hits array ends paging, and the rows already shown
                                    // are left as they are.
                                    endReached = true;
                                }
                            } else {
                                onError(response,call);
                            }
                        } else {
                            onError(response,call);
                        }
                    } else {
                        onError(response,call);
                    }
                } catch (IOException e) {
                    // Reading the body string can throw; the error is logged and then handled like
                    // any other bad response.
                    android.util.Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                    ErrorLogger.logError("Exception", e);
                    onError(response,call);
                }
            } else {
                onError(response,call);
            }
        }

        @Override
        public void onError(Response<ResponseBody> response, String call) {
            int code = response.code();
            android.util.Log.d(ErrorLogger.getStepInfo(), response.code() + "::" + response.toString());
            // The spinner is left running here because the refresh handler reports back through
            // onRefreshSucceeded or onRefreshError, which reload or stop it.
            if (code == 401) {
                new TokenRefreshHandler(activity, getApiClient(), CategoryFragment.this);
            } else {
                dismissProgress();
                // Any other code ends the load with the server's error text in a snack bar.
                String error = AppHelpers.getErrorMessage(response);
                if (getContext() != null) {
                    activity.showSnackBar(
                            getString(R.string.error),
                            error,
                            Snackbar.LENGTH_SHORT,
                            R.color.red,
                            null);
                    navigateToMain();
                }
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CategoryFragment.
     */
    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    /**
     * Set all the rows either selected or deselected.
     *
     * @param size The selected or deselected size.
     */
    private void setAllSelected(int size) {
        TextStyle style;
        int length = items.size();

        for (int i=0;i<length;i++) {
            style = items.get(i);
            style.setSize(size);
            adapter.updateRow(i, style);
        }
        // Size 0 means every row is now selected, so only deselect all stays active; any other
        // size leaves only select all active.
        updateSelectionButtons((size==0?SelectionState.DESELECT_ALL:SelectionState.SELECT_ALL));
        hasChanges = true;
    }

    /**
     * Update the state of the select-deselect all buttons.
     *
     * @param state The current state.
     */
    private void updateSelectionButtons(SelectionState state) {
        // Each state colours the active text with the primary colour and greys out and disables
        // the other; BOTH keeps both active.
        switch (state) {
            case SELECT_ALL:
                selectAllText.setTextColor(ContextCompat.getColor(activity,R.color.primaryColor));
                deselectAllText.setTextColor(ContextCompat.getColor(activity,R.color.grey));
                selectAllText.setClickable(true);
                deselectAllText.setClickable(false);
                break;
            case DESELECT_ALL:
                selectAllText.setTextColor(ContextCompat.getColor(activity,R.color.grey));
                deselectAllText.setTextColor(ContextCompat.getColor(activity,R.color.primaryColor));
                selectAllText.setClickable(false);
                deselectAllText.setClickable(true);
                break;
            case BOTH:
                selectAllText.setTextColor(ContextCompat.getColor(activity,R.color.primaryColor));
                deselectAllText.setTextColor(ContextCompat.getColor(activity,R.color.primaryColor));
                selectAllText.setClickable(true);
                deselectAllText.setClickable(true);
                break;
        }
    }

    /**
     * Count the rows whose size is 0, that is the selected rows.
     *
     * @return The number of rows with size 0.
     */
    private int countUnselected() {
        int count = 0;

        // Walks the items field, so only rows the callback has appended are counted.
        for (TextStyle item: items) {
            if (item.getSize()==0)
                count++;
        }
        return count;
    }

    /**
     * Update the state of the select and deselect buttons (text colors, clickable or not).
     */
    private void updateSelectionState() {
        // Compares the adapter's row count with the number of size-0 rows. None selected gives
        // SELECT_ALL, all selected gives DESELECT_ALL, and anything else gives BOTH; for example,
        // 10 rows with 3 selected gives BOTH. With no rows both counts are 0 and the first branch
        // wins.
        int size = adapter.getItemCount();
        int result = countUnselected();;

        if (result==0) {
            updateSelectionButtons(SelectionState.SELECT_ALL);
        } else
            if (result==size) {
                updateSelectionButtons(SelectionState.DESELECT_ALL);
        } else {
                updateSelectionButtons(SelectionState.BOTH);
        }
    }

    private void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    private void loadCategories() {
        // The spinner shows until dismissProgress runs in the callback, or until the refresh path
        // stops it.
        showRefreshing();
        GlobalClass global = SessionManager.getInstance().getGlobalClass();
        String baseUrl = global.getApiClient().getServerUrl() + "api/mobile/";
        ApiRequests request = new ApiRequests(callback);
        Map<String, Object> params = new HashMap<>();

        // Pages hold up to 999 categories, and onBottomReached moves offset by the same 999, so
        // each request starts where the previous page ended.
        params.put("limit", 999);
        params.put("offset", offset);
        // The reply arrives on callback, and the access token is read from the global API client
        // at the moment of the call.
        request.getWithQuery(global.getApiClient().getAccessToken(), baseUrl, "openings/categories", params);
    }

    private void setupViews() {
        RecyclerView list;

        // Paging and selection state are reset here, so each new view starts from the first page.
        // The state starts as BOTH, whose size 4 makes new rows unselected until the saved filter
        // is restored.
        offset=0;
        items = new ArrayList<>();
        endReached=false;
        // The parent must be the filters fragment, or the cast fails; setupFilterButtons below
        // reads its view.
        filtersFragment = (FiltersFragment)getParentFragment();
        deselectAllText = rootView.findViewById(R.id.deselect_all);
        selectAllText = rootView.findViewById(R.id.select_all);
        hasChanges=false;
        selection = SelectionState.BOTH;
        refreshLayout = rootView.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.secondaryColor));
        // Pulling to refresh only stops the spinner; it does not reload the list.
        refreshLayout.setOnRefreshListener(
                this::dismissProgress
        );
        list = rootView.findViewById(R.id.categories);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        adapter = new SelectableRowAdapter(activity,new ArrayList<>(),R.layout.row_item);
        adapter.setOnItemClickListener(this::onItemClicked);
        // Reaching the last row asks for the next page through onBottomReached.
        adapter.setOnLastItemListener(this::onBottomReached);
        adapter.setOnFirstItemListener(index -> {
            // Trigger when requested about the first item
        });
        list.setAdapter(adapter);

        selectAllText.setOnClickListener(this::onSelectAllClicked);
        deselectAllText.setOnClickListener(this::onDeselectAllClicked);
        setupFilterButtons();
    }

    private void setupFilterButtons() {
        // Apply and back live in the parent's view; if it has no view yet, neither handler is
        // attached.
        View view = filtersFragment.getView();

        if (view!=null) {
            view.findViewById(R.id.applyButton).setOnClickListener(this::onApplyClicked);
            view.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        }
    }

    /**
     * Toggles the row between size 0 (selected) and 4, writes it into both the field list and the
     * adapter at the same index, then recomputes the button states.
     */
    private void onItemClicked(View view, int position) {
        hasChanges=true;
        TextStyle style = adapter.getRow(position);
        // Switch style
        style.setSize((style.getSize()==0?4:0));
        items.set(position, style);
        adapter.updateRow(position, style);
        updateSelectionState();
    }

    private void onBottomReached(int position) {
        android.util.Log.d(ErrorLogger.getStepInfo(), "myRecyclerCardViewAdapter::onBottomReached " + position);
        // After a first full page, offset goes from 0 to 999 and the next request asks for rows
        // from 999 onward; once a page comes back empty, endReached blocks further requests.
        if (!endReached) {
            offset += 999;
            loadCategories();
        }
    }

    @Override
    public void onRefreshError(String error) {
        // Called by the token refresh handler; an empty error string stops the spinner without
        // showing a message.
        dismissProgress();
        if (!error.isEmpty() && getContext()!=null)
            showSnackBar(
                    getString(R.string.error),
                    error,
                    Snackbar.LENGTH_SHORT,
                    R.color.red,
                    null);
    }

    @Override
    public void onRefreshSucceeded() {
        // After a successful token refresh, the same page is requested again with the unchanged
        // offset.
        loadCategories();
    }

    private void onSelectAllClicked(View view) {
        // Storing the state also changes the size that later pages start with in the callback.
        selection = SelectionState.SELECT_ALL;
        setAllSelected(0);
    }

    private void onDeselectAllClicked(View view) {
        selection = SelectionState.DESELECT_ALL;
        setAllSelected(4);
    }

    private void onApplyClicked(View view) {
        // Collects the labels of size-0 rows, so selected rows Retail and Bar give "Retail,Bar",
        // the format the callback splits on restore. With nothing selected an empty string is
        // stored, which the restore treats as no saved filter. It then switches to the refine
        // search filter without checking hasChanges or waiting on the save result.
        List<String> filters = new ArrayList<>();

        for (TextStyle item: items) {
            if (item.getSize()==0) {
                filters.add(item.getLabel());
            }
        }

        String result = TextUtils.join(",", filters);
        getPersistence().saveRecord("filter","Categories", result, (success, data) -> {
            if (!success)
                android.util.Log.e(ErrorLogger.getStepInfo(), "Error during DB setSetting");
        });
        filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
    }

    private void onBackClicked(View view) {
        navigateToMain();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held for colours, drawables and snack bars; the cast requires the host activity to be
        // MainActivity.
        activity = (MainActivity)getActivity();
    }

    @Override
    public android.view.View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
        // Loading starts here, after setupViews has built the empty list.
        loadCategories();
    }

    @Override
    protected void dismissProgress() {
        // The guard makes extra calls harmless when no spinner is running; refreshLayout must
        // already be set by setupViews.
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    private void onDiscardClicked(View view) {
        // Discarding keeps nothing: the edits were never saved, so the stored filter keeps its
        // previous value.
        unsavedDialog.dismiss();
        filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
    }

    private void onCancelClicked(View view) {
        unsavedDialog.dismiss();
    }

    @Override
    protected void navigateToMain() {
        // The dialog cannot be closed by back or outside taps, only by its discard and cancel
        // buttons.
        if (hasChanges) {
            HorizontalAlertDialog builder = new HorizontalAlertDialog(activity, getString(R.string.unsaved_changes), getString(R.string.discard));

            builder.setPositiveButton(getString(R.string.discard))
                    .setOnClickListener(this::onDiscardClicked);
            builder.setNegativeButton(getString(R.string.cancel))
                    .setOnClickListener(this::onCancelClicked);

            unsavedDialog = builder.buildDialog();
            unsavedDialog.setCancelable(false);
            unsavedDialog.show();
        } else
            filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
    }

    /**
     * This enumation is used for the states of the list. It's used to update the select all/deselect all buttons.
     */
    private enum SelectionState {
        SELECT_ALL(0, "Select all", 0),
        DESELECT_ALL(1, "Deselect all", 4),
        BOTH(2, "Both", 4);

        /**
         * Only the size argument is kept; it is the starting size for rows that the callback adds.
         */
        protected int size;

        private SelectionState(int value, String name, int size) {
            this.size = size;
        }
    }
}
