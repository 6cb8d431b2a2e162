/*
 * Supplies five fixed tabs to a ViewPager as fragments and tracks which of them are currently
 * live. getItem builds a new fragment for a position. instantiateItem records the fragment the
 * base class actually uses, which after restoration can be an existing one, and destroyItem drops
 * it again. setContext must be called before tab 1 is created, because getItem reads that tab's
 * title from resources.
 */
package com.galterio.cagtaxi.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.fragments.FeedbackFragment;
import com.galterio.cagtaxi.fragments.HomeFragment;
import com.galterio.cagtaxi.fragments.NotificationListFragment;
import com.galterio.cagtaxi.fragments.SettingFragment;
import com.galterio.cagtaxi.fragments.WebFragment;

public class CustomPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private int currentItem;
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    private boolean toRefresh = false;


    public CustomPagerAdapter(FragmentManager fm) {
        super(fm);

    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * FragmentPagerAdapter calls this only when its FragmentManager has no fragment for the
     * position yet, so currentItem holds the last position created, not the one on screen.
     */
    @Override
    public Fragment getItem(int position) {

        currentItem = position;
        switch (position) {
            case 0:
                return new HomeFragment();
            case 1:

                String url = "http://app.example/taxi/airline_info";
                return WebFragment.newInstance(url, context.getResources().getString(R.string.tab_airlineinfo));
            case 2:
                return new FeedbackFragment();
            case 3:
                return new NotificationListFragment();
            case 4:
                return new SettingFragment();

            default:
                return new Fragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment found in the FragmentManager rather than one from
        // getItem; recording its result keeps getRegisteredFragment pointing at the live instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        Log.e("InstantiateItem", "Add Fragment: " + position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }


    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        // Must agree with the cases in getItem and getPageTitle.
        return 5;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged tear down and re-instantiate all pages,
        // so their views are rebuilt.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public String getPageTitle(int position) {
        // Unknown positions keep the default "Account" title.
        String title = "Account";

        switch (position) {
            case 0:
                title = "Home";
                break;
            case 1:
                title = "Airline Info";
                break;
            case 2:
                title = "Feedback";
                break;
            case 3:
                title = "Info";
                break;
            case 4:
                title = "Settings";
                break;
        }
        return title;
    }
}
