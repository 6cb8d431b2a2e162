/*
 * Holds shared string keys: preference names, tutorial type values with the intent extra key that
 * carries them, and JSON field names.
 */
package com.galterio.cagtaxi.helpers;

public class Constants {
    public final static String PREF_AUTH = "Authentication";
    public final static String REGISTRATION_COMPLETE = "fcm_registration_complete";

    //tutorial
    public final static String PREF_TUTORIAL = "tutorial";

    public final static String TUT_HOME = "home";
    public final static String TUT_NOTIFICATIONS = "notifications";
    public final static String TUT_FEEDBACK = "feedback";
    public final static String TUT_FLIGHT_INFO = "flight_info";
    /**
     * Intent extra key, not a tutorial value; SettingFragment sends settings under it.
     */
    public final static String TUT_TYPE = "type";

    //JSON
    public final static String ID = "id";
    public final static String TITLE = "title";
    public final static String ICON_URL = "icon";
    public final static String HIGHLIGHT = "highlight";
    public final static String CONTENT = "content";
    public final static String TIMESTAMP = "timestamp";
    public final static String RESULTS = "results";
}
