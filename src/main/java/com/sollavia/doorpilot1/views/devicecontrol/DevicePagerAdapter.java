/*
 * Supplies a view pager with its pages: position 0 gets a device-control fragment and position 1 a
 * second fragment, each built fresh on request. The page count is fixed at construction and only
 * positions 0 and 1 have a page.
 */
package com.sollavia.doorpilot1.views.devicecontrol;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.devicecontrol.DeviceControlFragment;
import pages.SecondPageFragment;

public class DevicePagerAdapter extends FragmentStatePagerAdapter {

    private int pageCount;

    DevicePagerAdapter(FragmentManager fm, int pageCount) {
        // Only the visible page is moved to the resumed state; off-screen pages stay at most
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageCount = pageCount;
    }

    // number of pages
    @Override
    public int getCount() {
        return pageCount;
    }

    // fragment shown on the given page
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return DeviceControlFragment.newInstance();
            case 1:
                return SecondPageFragment.newInstance();
        }
        return null;
    }
}
