/*
 * Builds the jobs screen as a two-tab pager whose first page is MyJobsFragment and whose second is
 * SearchJobFragment. onCreate captures the hosting MainActivity, onCreateView inflates the layout,
 * and onViewCreated then finds the tab strip and pager and builds the adapter, so the pager is
 * only set up once the view exists. Both child fragments receive the same arguments bundle, and a
 * "search" flag in it opens the search tab first. Switching tabs refreshes the page being shown.
 */
package com.caldatro.app.jobs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.TabPagerAdapter;
import com.caldatro.hws.workerapp.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the "my jobs" and job search tabs
 */
public class JobFragment extends BaseFragment {

    private MainActivity mainActivity;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View rootView;

    private void setupViewPager() {
        Bundle args;
        // Both children get this one bundle, so whatever the caller passed, such as "data",
        // reaches each tab.
        if (null != getArguments()) {
            args = getArguments();
        } else {
            args = new Bundle();
        }
        if (null != args.get("data")) {
            args.putSerializable("data", (Serializable) args.get("data"));
        }

        List<Fragment> fragments = new ArrayList<>();
        final MyJobsFragment myJobsFragment = MyJobsFragment.newInstance();
        myJobsFragment.setArguments(args);
        fragments.add(myJobsFragment);
        final SearchJobFragment searchJobFragment = SearchJobFragment.newInstance();
        searchJobFragment.setArguments(args);
        fragments.add(searchJobFragment);

        // The list order fixes the tab positions: 0 is my jobs and 1 is search, and the switch in
        // onPageSelected depends on that order.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), fragments, mainActivity);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        if (args.getBoolean("search")) {
            viewPager.setCurrentItem(1);
        }

        // The listener is added after the initial setCurrentItem, so opening straight onto the
        // search tab does not trigger refreshSearch from here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                Log.d(ErrorLogger.getStepInfo(), "onPageSelected::pos: " + pos);

                switch (pos) {
                    case 0:
                        // Tab 0 is refreshed by calling the child's onResume directly, and tab 1
                        // by refreshSearch.
                        myJobsFragment.onResume();
                        break;
                    case 1:
                        searchJobFragment.refreshSearch();
                        break;
                    default:
                        Log.e(ErrorLogger.getStepInfo(), "Impossible tab page: " + pos);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void bindViews() {
        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewPager);
        setupViewPager();
    }

    @Override
    protected void navigateToMain() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before the view exists because setupViewPager hands it to TabPagerAdapter.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_job, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }
}
