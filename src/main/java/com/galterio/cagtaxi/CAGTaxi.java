/*
 * Application subclass that holds process-wide state: background, offline and foreground flags, a
 * list of notification message strings, a per-install integer ID kept in the "Authentication"
 * preferences, and three maps from screen keys to tutorial drawable IDs built in onCreate. Other
 * code reaches it through getInstance, which returns the last constructed instance, creating one
 * if none exists.
 */
package com.galterio.cagtaxi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CAGTaxi extends Application {

    public boolean fromBackground=true;
    public boolean offline;
    public boolean isForeground;

    /**
     * Zero marks the ID as not yet loaded or generated, so getSystemUniqueId knows to fetch it.
     */
    int systemUniqueId =0;

    private static CAGTaxi instance;
    public static CAGTaxi getInstance(){
        if(instance == null){
            instance = new CAGTaxi();
        }

        return instance;
    }
    public CAGTaxi(){
        // Stores the object the framework creates, so getInstance returns that same instance.
        this.instance = this;
    }


    public LinkedHashMap<String, int[]> tutorialsMap, tutorialsMap_my, tutorialsMap_zh;

    public int getSystemUniqueId(){
        // Reads the stored ID once. If none is saved, it takes the current time in milliseconds
        // cast to int, keeping only the low 32 bits, so the value can be negative. It then saves
        // the ID with apply, which writes in the background.
        if(systemUniqueId==0){
            SharedPreferences sharedPreferences = getSharedPreferences("Authentication", Context.MODE_PRIVATE);
            systemUniqueId = sharedPreferences.getInt("systemUniqueId", 0);
            if(systemUniqueId==0){
                systemUniqueId = (int)System.currentTimeMillis();
                sharedPreferences.edit().putInt("systemUniqueId",systemUniqueId).apply();
            }

        }

        return systemUniqueId;
    }

    private static final String PREF_AUTH = "Authentication";
    public List<String> noti_messages=new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Each map ties a screen key to its tutorial images in display order, and LinkedHashMap
        // keeps the screens in insertion order.
        tutorialsMap = new LinkedHashMap<>();
        tutorialsMap.put("home",new int[]{R.drawable.tutorial_home,R.drawable.tutorial_notification});
        tutorialsMap.put("flight_info",new int[]{R.drawable.tutorial_flight_info});
        tutorialsMap.put("feedback",new int[]{R.drawable.tutorial_feedback});
        tutorialsMap.put("notifications",new int[]{R.drawable.tutorial_notifications});

        tutorialsMap_my = new LinkedHashMap<>();
        tutorialsMap_my.put("home",new int[]{R.drawable.tutorial_home_my,R.drawable.tutorial_notification_my});
        tutorialsMap_my.put("flight_info",new int[]{R.drawable.tutorial_flight_info_my});
        tutorialsMap_my.put("feedback",new int[]{R.drawable.tutorial_feedback_my});
        tutorialsMap_my.put("notifications",new int[]{R.drawable.tutorial_notifications_my});

        tutorialsMap_zh = new LinkedHashMap<>();
        tutorialsMap_zh.put("home",new int[]{R.drawable.tutorial_home_zh,R.drawable.tutorial_notification_zh});
        tutorialsMap_zh.put("flight_info",new int[]{R.drawable.tutorial_flight_info_zh});
        tutorialsMap_zh.put("feedback",new int[]{R.drawable.tutorial_feedback_zh});
        tutorialsMap_zh.put("notifications",new int[]{R.drawable.tutorial_notifications_zh});
    }
}
