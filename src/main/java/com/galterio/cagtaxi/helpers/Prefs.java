/*
 * Static accessors over one private SharedPreferences file, which is opened through the
 * application singleton on every call. Setters use commit, so each write completes before the
 * method returns. When a key is missing, the notification switches read as on, mute reads as off,
 * boarding reads as shown, the GUID reads as null and the token reads as "". resetRef turns the
 * notification switches back on and sets the language to English. LocalizationHelper stores its
 * language code in this same file.
 */
package com.galterio.cagtaxi.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.galterio.cagtaxi.CAGTaxi;

public class Prefs {

    /**
     * This name selects the file, so renaming it would leave every stored value behind in the old
     * file.
     */
    private static final String PREFERENCES_HELPER = "prefhelper";
    private static final String FCMTOKEN = "fcmtoken";
    private static final String PREFERENCE_GUID = "prefhelper.guid";
    private static final String PREFERENCE_SHOW_BOARINDG = "boarding";
    private static final String PREFERENCE_NOTIFICATION = "prefhelper.notification";
    private static final String PREFERENCE_NOTIFICATION_T1= "prefhelper.notification.t1";
    private static final String PREFERENCE_NOTIFICATION_T2= "prefhelper.notification.t2";
    private static final String PREFERENCE_NOTIFICATION_T3= "prefhelper.notification.t3";
    private static final String PREFERENCE_NOTIFICATION_T4= "prefhelper.notification.t4";
    private static final String PREFERENCE_MUTENOTIFICATION = "prefhelper.mutenotification";

    public static SharedPreferences getPrefs(){
        return CAGTaxi.getInstance()
                .getApplicationContext().getSharedPreferences(PREFERENCES_HELPER, Context.MODE_PRIVATE);
    }

    public static String getGUID() {
        return getPrefs().getString(PREFERENCE_GUID, null);
    }

    public static void setGUID(String guid) {
        // commit writes synchronously and blocks the caller until the disk write ends; its success
        // flag is not checked.
        getPrefs().edit().putString(PREFERENCE_GUID, guid).commit();
    }

    /**
     * Putting null removes the key, so getGUID then returns its default of null.
     */
    public static void removeGUID() {
        getPrefs().edit().putString(PREFERENCE_GUID, null).commit();
    }

    /**
     * Defaults to true, so notifications count as enabled until they are switched off.
     */
    public static boolean getNotification() {
        return getPrefs().getBoolean(PREFERENCE_NOTIFICATION, true);
    }

    public static void setNotification(boolean status) {
        getPrefs().edit().putBoolean(PREFERENCE_NOTIFICATION, status).commit();
    }

    public static boolean getMuteNotification() {
        return getPrefs().getBoolean(PREFERENCE_MUTENOTIFICATION, false);
    }

    public static void setMuteNotification(boolean status) {
        getPrefs().edit().putBoolean(PREFERENCE_MUTENOTIFICATION, status).commit();
    }

    /**
     * The four T1 to T4 switches each use their own key and each default to true.
     */
    public static boolean getT1Notification(){
        return getPrefs().getBoolean(PREFERENCE_NOTIFICATION_T1, true);
    }

    public static void setT1Notification(boolean status) {
        getPrefs().edit().putBoolean(PREFERENCE_NOTIFICATION_T1, status).commit();
    }

    public static boolean getT2Notification(){
        return getPrefs().getBoolean(PREFERENCE_NOTIFICATION_T2, true);
    }

    public static void setT2Notification(boolean status) {
        getPrefs().edit().putBoolean(PREFERENCE_NOTIFICATION_T2, status).commit();
    }

    public static boolean getT3Notification(){
        return getPrefs().getBoolean(PREFERENCE_NOTIFICATION_T3, true);
    }

    public static void setT3Notification(boolean status) {
        getPrefs().edit().putBoolean(PREFERENCE_NOTIFICATION_T3, status).commit();
    }

    public static boolean getT4Notification(){
        return getPrefs().getBoolean(PREFERENCE_NOTIFICATION_T4, true);
    }

    public static void setT4Notification(boolean status) {
        getPrefs().edit().putBoolean(PREFERENCE_NOTIFICATION_T4, status).commit();
    }


    /**
     * Defaults to true, so boarding is shown until it is set to false.
     */
    public static boolean getShowBoarding() {
        return getPrefs().getBoolean(PREFERENCE_SHOW_BOARINDG, true);
    }

    public static void setShowBoarding(boolean status) {
        getPrefs().edit().putBoolean(PREFERENCE_SHOW_BOARINDG, status).commit();
    }

    public static void setToken(String fcmToken){
        getPrefs().edit().putString(FCMTOKEN,fcmToken).commit();
    }

    /**
     * The five switches are committed one by one, and the language is then written with apply,
     * which is asynchronous. Mute, boarding, GUID and token are left as they are. The "tutorial"
     * edit changes no values.
     */
    public static void resetRef(){
        setNotification(true);
        setT1Notification(true);
        setT2Notification(true);
        setT3Notification(true);
        setT4Notification(true);
        getPrefs().edit().putString(LocalizationHelper.LOCAL, LocalizationHelper.ENGLISH).apply();
        SharedPreferences prefs = CAGTaxi.getInstance().getApplicationContext().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        prefs.edit().apply();
    }

    /**
     * An unset token reads as "", unlike getGUID, which returns null.
     */
    public static String getFCMToken(){
        return getPrefs().getString(FCMTOKEN,"");
    }


}
