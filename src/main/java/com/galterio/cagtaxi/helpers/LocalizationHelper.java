/*
 * Reads the saved language code from Prefs and applies it to the app Resources, then serves
 * translated names and parses localization JSON from assets. The constructor writes that locale
 * into the Resources configuration. getResourceEng and getResourceChinese later overwrite the same
 * configuration, so the change reaches every holder of that Resources object. Name lookups use
 * MainActivity.LOCAL_HASHMAP only when the language is Chinese and fall back to the given name
 * otherwise.
 */
package com.galterio.cagtaxi.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galterio.cagtaxi.activities.MainActivity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalizationHelper {

    private Context context;
    private Resources res;
    /**
     * Read once in the constructor and not refreshed, so a later change to the preference does not
     * reach an existing instance.
     */
    private String local;
    private Locale myLocale;
    private SharedPreferences pref;
    private Configuration conf;
    private DisplayMetrics dm;

    /**
     * Preference key for the language code; a missing value is read as ENGLISH.
     */
    public static final String LOCAL = "LOCAL";
    public static final String ENGLISH = "en";
    public static final String CHINESE = "zh";
    public static final String BAHASA_MELAYU = "ms";


    /**
     * The locale has to be set on conf before updateConfiguration, so later string lookups through
     * res use the saved language.
     */
    public LocalizationHelper(Context c) {

        context = c;
        pref = Prefs.getPrefs();
        local = pref.getString(LOCAL, ENGLISH);
        res = c.getResources();
        dm = res.getDisplayMetrics();
        conf = res.getConfiguration();
        myLocale = new Locale(local);
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        setResource(res);
    }

    /**
     * Reads the preference on every call. Any code other than "en", such as "ms", gives false.
     */
    public static boolean isEnglish() {
        SharedPreferences pref = Prefs.getPrefs();
        String local = pref.getString(LOCAL, ENGLISH);
        return local.equalsIgnoreCase(ENGLISH);
    }


    public String getLocal() {
        return local;
    }


    public void setResource(Resources r) {
        res = r;
    }

    public Resources getResource() {
        return res;
    }

    /**
     * Changes the shared configuration and myLocale without restoring the saved language. The
     * local field still holds the saved code, so getNameLocalized is not affected.
     */
    public Resources getResourceEng() {
        myLocale = new Locale("en");
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        return res;
    }

    /**
     * Example: local is "zh" and the map has no entry for the name. get returns null, and "" +
     * null gives "null", so the original name is returned. An empty translation also falls back to
     * the name.
     */
    public String getNameLocalized(String name) {
        String localized = name;
        if (MainActivity.LOCAL_HASHMAP != null) {
            if (local.equalsIgnoreCase(CHINESE)) {
                localized = "" + MainActivity.LOCAL_HASHMAP.get(name);
            }
        }
        // fall back to the original name when no translation exists
        if (localized.equalsIgnoreCase("null") || localized.equalsIgnoreCase("")) {
            localized = name;
        }
        return localized;
    }

    /**
     * Same lookup as the instance method, but it reads the language from preferences on each call
     * instead of using a cached field.
     */
    public static String getNameLocalized(Context context, String name) {
        SharedPreferences pref = Prefs.getPrefs();
        String local = pref.getString(LOCAL, ENGLISH);
        String localized = name;
        if (MainActivity.LOCAL_HASHMAP != null) {
            if (local.equalsIgnoreCase(CHINESE)) {
                localized = "" + MainActivity.LOCAL_HASHMAP.get(name);
            }
        }
        // fall back to the original name when no translation exists
        if (localized.equalsIgnoreCase("null") || localized.equalsIgnoreCase("")) {
            localized = name;
        }
        return localized;
    }

    public Resources getResourceChinese() {
        myLocale = new Locale("zh");
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        return res;
    }


    /**
     * The buffer is sized by available() and filled by one read. Any failure returns "" rather
     * than null, and both JSON parsers then fail on that string.
     */
    public static String loadLocalizationJsonFile(Context context, String fileName) {
        String json = "";
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Scans an array of objects that each hold "key", "en" and "zh", and returns the en/zh map of
     * the first match. It returns null if no key matches. It also returns null if an earlier entry
     * lacks a field, because the exception ends the whole scan.
     */
    private static HashMap<String, String> getLocalizationHashMap(Context context, String loadLocalizationJsonFile, String key) {
        String strKey;
        String strEngName;
        String strChineseName;
        try {
            JSONArray jsonArray = new JSONArray(loadLocalizationJsonFile);
            Log.d("Localization", "str array ----> " + jsonArray.toString());
            for (int x = 0; x < jsonArray.length(); x++) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                strKey = jsonObject.getString("key").toString();
                strEngName = jsonObject.getString("en").toString();
                strChineseName = jsonObject.getString("zh").toString();
                hashMap.put("en", strEngName);
                hashMap.put("zh", strChineseName);
                if (strKey.equals(key)) {
                    return hashMap;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The map is created before parsing. Invalid JSON therefore gives an empty map, not null, and
     * entries copied before a failure are kept.
     */
    public static HashMap<String, String> getLocalizationHashMapNew(String loadLocalizationJsonFile) {
        HashMap<String, String> hashMap = null;
        try {
                hashMap = new HashMap<>();
                JSONObject jsonObject = new JSONObject(loadLocalizationJsonFile);
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    hashMap.put(key, jsonObject.getString(key));
                }
                System.out.println("json : " + jsonObject);
                System.out.println("map : " + hashMap);
            }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        return hashMap;
    }

}
