/*
 * ViewPager2 adapter that hands out fragments from the given list by position, with the item count
 * equal to the list size. The list is stored as given, so it must not be null and later changes to
 * it are seen by the adapter.
 */
package com.midevik.transmission.assistant.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.midevik.transmission.assistant.base.BaseFragment;

import java.util.ArrayList;

public class FragmentListStateAdapter extends FragmentStateAdapter {
    private final ArrayList<BaseFragment> fragments;

    public FragmentListStateAdapter(FragmentActivity fragmentActivity, ArrayList<BaseFragment> fragments) {
        super(fragmentActivity);
        this.fragments = fragments;
    }

    @Override
    public Fragment createFragment(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
