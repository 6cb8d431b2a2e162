/*
 * Gives web-service callers a base listener whose response callbacks all do nothing by default. A
 * subclass overrides only the callbacks it needs. Each response callback takes a JSONArray, and
 * onWSError takes a message and an endpoint string. The listener holds the Context weakly, so it
 * does not keep that Context alive.
 */
package com.galterio.cagtaxi.helpers.WSHelper;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

public class WSListener {

    /**
     * A weak reference, so this listener never prevents the Context from being garbage collected.
     */
    private WeakReference<Context> ctx;

    public WSListener(Context ctx) {

        this.ctx = new WeakReference<>(ctx);
    }

    /**
     * Returns null once the Context has been collected, so callers must null-check before using
     * it.
     */
    public Context getContext() {

        return ctx.get();
    }

    /**
     * Empty bodies let subclasses override just the responses they handle; unhandled responses are
     * silently dropped.
     */
    public void onRespondReceived(JSONArray response) {};

    public void onGetTaxiQueueReceived(JSONArray response) {};

    public void onGetMandatoryVersion(JSONArray response) {};

    public void onPostFeedBack(JSONArray response) {};

    public void onGetFeedbackCategory(JSONArray response) {};

    public void onGetLanguageSetting(JSONArray response) {};

    public void onPostLanguageSetting(JSONArray response) {};

    public void onGetNotificationHistory(JSONArray response) {};

    public void onSetNotificationStatusReceived(JSONArray response) {};

    public void onGetNotificationStatusReceived(JSONArray response) {};

    public void onGetNotificationSetting(JSONArray response) {};

    public void onPostNotificationSetting(JSONArray response) {};

    public void onGetImportantMessage(JSONArray response) {};

    public void onGetProfileReceived(JSONArray response) {};

    public void onRegisterReceived(JSONArray response) {};

    public void onUpdateToken(JSONArray response) {};

    public void onGetFlightList(JSONArray response) {};

    public void onAssignDeviceReceived(JSONArray response) {};

    /**
     * The default also ignores errors, so a subclass that does not override this sees no failure
     * at all.
     */
    public void onWSError(String message, String endpoint) {};
}
