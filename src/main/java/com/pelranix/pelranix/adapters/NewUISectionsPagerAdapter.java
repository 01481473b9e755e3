package com.pelranix.pelranix.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pages of the test hub's view pager. Pages are shown in the order they were added; callers find
 * a page's position through getViewPagerFragments().indexOf.
 */
public class NewUISectionsPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> viewPagerFragments = new ArrayList<>();

    public NewUISectionsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addViewPagerFragments(Fragment... fragments) {
        viewPagerFragments.addAll(Arrays.asList(fragments));
        notifyDataSetChanged();
    }

    public List<Fragment> getViewPagerFragments() {
        return viewPagerFragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return viewPagerFragments.get(position);
    }

    @Override
    public int getCount() {
        return viewPagerFragments.size();
    }
}
