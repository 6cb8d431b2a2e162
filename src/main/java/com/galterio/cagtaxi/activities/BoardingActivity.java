/*
 * Shows a four-page onboarding slider with a dot indicator and a close button, and checks Google
 * Play services each time the activity resumes. The pager adapter builds one fragment per page.
 * The page-change listener relabels the close button so it reads skip before the last page and
 * done on it. Tapping the button on any page stores that onboarding should no longer be shown and
 * finishes the activity. If Play services is unavailable on resume, the user sees either the
 * library's own fix-up dialog or a blocking dialog that closes the app's activities.
 */
package com.galterio.cagtaxi.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.fragments.Boarding1Fragment;
import com.galterio.cagtaxi.fragments.Boarding2Fragment;
import com.galterio.cagtaxi.fragments.Boarding3Fragment;
import com.galterio.cagtaxi.fragments.Boarding4Fragment;
import com.galterio.cagtaxi.helpers.Prefs;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class BoardingActivity extends CAGTaxiActivity {

    private TextView btnClose;
    /**
     * Request code handed to the Play services error dialog, so its result can be told apart from
     * other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_boarding);
        ViewPager mPager = (ViewPager) findViewById(R.id.slider);
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.tut_indicator);

        btnClose = (TextView) findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is stored before finishing, so skipping on an early page counts the
                // same as pressing done on the last one.
                Prefs.setShowBoarding(false);
                finish();
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i("onPageScrolled", Integer.toString(position));
            }

            @Override
            public void onPageSelected(int position) {
                Log.i("onPageSelected", Integer.toString(position));
                // Positions 0 to 2 share the skip label, and only position 3, the last of the four
                // pages from getCount, gets done. For example, swiping from page 2 to page 3
                // changes skip to done, and swiping back restores skip.
                switch (position) {
                    case 0:
                        btnClose.setText(getResources().getString(R.string.skip));
                        break;
                    case 1:
                        btnClose.setText(getResources().getString(R.string.skip));
                        break;
                    case 2:
                        btnClose.setText(getResources().getString(R.string.skip));
                        break;
                    case 3:
                        btnClose.setText(getResources().getString(R.string.done));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mPager.setAdapter(new BoardingPagerAdapter(getSupportFragmentManager()));
        mIndicator.setViewPager(mPager);
    }

    private class BoardingPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps each page position to the fragment instance currently attached to it;
         * instantiateItem and destroyItem keep it in step.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public BoardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new Boarding1Fragment();
                case 1:
                    return new Boarding2Fragment();
                case 2:
                    return new Boarding3Fragment();
                case 3:
                    return new Boarding4Fragment();
            }
            // Reached only for positions outside 0 to 3, which yield no fragment.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the fragment manager already holds rather than
            // a new one from getItem, so the map records whichever instance is actually shown.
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

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            // Recoverable results, such as an outdated Play services install, get the library
            // dialog that guides the user to fix them; any other result gets the non-cancelable
            // dialog below.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // set dialog message
                alertDialogBuilder
                        .setMessage("Your device do not support push notification service")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes this activity and every activity below it in the same
                                // task.
                                finishAffinity();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }

            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the Play services fix-up flow checks
        // availability again.
        checkPlayServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
