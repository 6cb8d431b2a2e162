/*
 * Shows a tutorial as a swipeable series of drawable images. The tutorial map is chosen by the
 * stored locale and maps tutorial names to image resource IDs. The intent's "type" selects one
 * tutorial, or "settings" joins all of them in map order. A checkbox, which starts checked,
 * controls whether the tutorial should show again. On destroy, the inverse of that checkbox is
 * written to the "tutorial" preferences under the shown key, or under every key for "settings".
 */
package com.galterio.cagtaxi.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galterio.cagtaxi.CAGTaxi;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.helpers.Prefs;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TutorialActivity extends CAGTaxiActivity {

    /**
     * Insertion order of the map fixes the page order that getAllImages produces.
     */
    private LinkedHashMap<String, int[]> tutorials;
    private int[] images;
    private String key;
    private boolean showtut;
    private SharedPreferences pref;
    private String strLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        pref = Prefs.getPrefs();
        // The stored locale defaults to "en" when absent.
        strLocale = pref.getString("LOCAL", "en");

        tutorials = new LinkedHashMap<>();
        // Any locale string other than zh, en or ms keeps the empty map created above.
        switch (strLocale) {
            case "zh":
                tutorials = CAGTaxi.getInstance().tutorialsMap_zh;
                break;
            case "en":
                tutorials = CAGTaxi.getInstance().tutorialsMap;
                break;
            case "ms":
                tutorials = CAGTaxi.getInstance().tutorialsMap_my;
                break;
        }

        Bundle extras = getIntent().getExtras();
        // "type" is a key into the tutorial map, except "settings", which shows every tutorial.
        key = extras.getString("type");
        if (key != null && key.equals("settings")) {
            images = getAllImages();
        } else {
            images = tutorials.get(key);
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.slider);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The dot indicator is attached only when there is more than one page.
        if (images.length > 1) {
            CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.tut_indicator);
            indicator.setViewPager(viewPager);
        }
        final CheckBox imgCheck = (CheckBox) findViewById(R.id.imgCheck);
        // The stored value is the inverse of the checkbox: checked gives showtut false, and
        // unchecking it makes showtut true.
        imgCheck.setChecked(true);
        showtut = !imgCheck.isChecked();
        imgCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showtut = !imgCheck.isChecked();
            }
        });

        findViewById(R.id.checktext1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox and runs its listener, so tapping either label
                // keeps showtut in step.
                imgCheck.performClick();
            }
        });

        findViewById(R.id.checktext2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imgCheck.performClick();
            }
        });
        FlurryAgent.logEvent("View [Tutorial] loaded");
    }

    /**
     * Combine all tutorial images into a big array
     */
    private int[] getAllImages() {
        // Example: a map {a:[1,2], b:[3]} gives [1,2,3].
        List<Integer> listImages = new ArrayList<>();
        for (String key : tutorials.keySet()) {
            int[] values = tutorials.get(key);
            for (int val : values) {
                listImages.add(val);
            }
        }
        int[] images = new int[listImages.size()];
        for (int index = 0; index < listImages.size(); index++) {
            images[index] = listImages.get(index).intValue();
        }
        return images;
    }

    @Override
    protected void onDestroy() {
        SharedPreferences.Editor editor = getSharedPreferences("tutorial", MODE_PRIVATE).edit();
        // For "settings", every key of the English tutorialsMap gets the same value, whatever
        // locale was shown.
        if (key.equals("settings")) {
            for (String key : CAGTaxi.getInstance().tutorialsMap.keySet()) {
                editor.putBoolean(key, showtut);
            }
        } else {
            editor.putBoolean(key, showtut);
        }
        // apply writes the preferences asynchronously, so onDestroy does not block on disk.
        editor.apply();
        super.onDestroy();
    }

    private class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imgView = new ImageView(TutorialActivity.this);
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageLoader.getInstance().displayImage("drawable://" + images[position], imgView);
            // The view is added to the container and also returned, because isViewFromObject
            // matches pages by identity.
            container.addView(imgView);
            return imgView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
