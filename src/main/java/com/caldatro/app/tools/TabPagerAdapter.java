/*
 * Supplies a list of fragments as the pages of a FragmentPagerAdapter and titles the first two
 * pages from string resources. The list is held by reference, so the page count and the fragments
 * follow whatever that list contains.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.caldatro.hws.workerapp.R;

import java.util.List;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private List<Fragment> pages;
    private Context context;

    // Page indices
    private final int MY_JOBS_PAGE = 0;
    private final int SEARCH_PAGE = 1;

    public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> pages, Context context) {
        super(fragmentManager);
        this.pages = pages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case MY_JOBS_PAGE: return context.getString(R.string.my_jobs);
            case SEARCH_PAGE: return context.getString(R.string.search);
            // Any position past the two known pages is logged and falls back to the first page's
            // title instead of failing.
            default:
                Log.e(ErrorLogger.getStepInfo(), "Invalid page: " + position);
                return context.getString(R.string.my_jobs);
        }
    }
}
