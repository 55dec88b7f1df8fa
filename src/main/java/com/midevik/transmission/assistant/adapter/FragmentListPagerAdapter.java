/*
 * ViewPager adapter that serves fragments from the list it is given, or from an empty list when
 * that is null. Page titles come from titles only when it is set and has as many entries as there
 * are fragments; otherwise the base class title is used.
 */
package com.midevik.transmission.assistant.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.midevik.transmission.assistant.base.BaseFragment;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<BaseFragment> fragments;
    private ArrayList<String> titles;

    public FragmentListPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
        if (fragments == null) {
            this.fragments = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instances themselves; the caller's list is kept, not copied.
        return this.fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (this.titles != null && this.titles.size() == this.fragments.size()) {
            return this.titles.get(position);
        }
        return super.getPageTitle(position);
    }
}
