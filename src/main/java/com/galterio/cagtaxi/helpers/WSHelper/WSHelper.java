/*
 * Sends each request through one AsyncHttpClient to the base URL from a string resource plus an
 * endpoint name, with a ReplyHandler that remembers the full URL, which Reply to route to and
 * whether errors are reported. Every call first rebinds the shared listener field, so a reply goes
 * to whichever listener is bound when it arrives, which is not necessarily the caller.
 * ReplyHandler turns the body into a JSONArray and passes a Runnable to handOver, which dismisses
 * any loading dialog and then either runs it at once or parks it in pendingReply while the
 * listener's screen is gone. getInstance keeps helpers in a static map by key, so resumeActivity
 * on a re-created screen can bind the new listener and run the parked reply.
 */
package com.galterio.cagtaxi.helpers.WSHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galterio.cagtaxi.CAGTaxi;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.models.Media;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the app's web service. Each call hands the reply to the WSListener callback of the
 * same name as a JSONArray; a reply that is one object arrives as an array holding it. A failed
 * call reaches onWSError(message, endpoint URL).
 */
public class WSHelper {

    /**
     * Sent to register_new as the constant's name in the mode field, so EXISTING_USER becomes
     * mode=EXISTING_USER.
     */
    public enum RegistrationMode {
        NEW_USER, EXISTING_USER, SAVE_PROFILE
    }

    /**
     * Which listener callback a call's reply goes to.
     */
    private enum Reply {
        UPDATE_TOKEN, MANDATORY_VERSION, PROFILE, REGISTER, TAXI_QUEUE, IMPORTANT_MESSAGE, FLIGHT_LIST,
        POST_NOTIFICATION_SETTING, GET_NOTIFICATION_SETTING, GET_LANGUAGE_SETTING, POST_LANGUAGE_SETTING,
        NOTIFICATION_HISTORY, FEEDBACK_CATEGORY, POST_FEEDBACK
    }

    /**
     * Helpers by key. Nothing here removes an entry, so a helper and its parked reply stay for the
     * life of the process.
     */
    private static final HashMap<String, WSHelper> instances = new HashMap<>();

    private final String name;
    private final AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Replaced by getInstance, resumeActivity and every request method. deliver and handOver read
     * it only when the reply arrives.
     */
    private WSListener listener;
    /**
     * A reply that came while no listener was bound; resumeActivity hands it over.
     */
    private Runnable pendingReply;
    /**
     * Dialog shown by showLoading for the latest call that asked for one. handOver dismisses it
     * and sets the field back to null.
     */
    private ProgressDialog progress;

    public WSHelper(String name) {
        this.name = name;
        client.setUserAgent(getUserAgent());
    }

    /**
     * Keeps one helper per key, so a screen that is re-created finds the call it started.
     */
    public static WSHelper getInstance(WSListener listener, String key) {
        // A new key creates and stores a helper. An existing key returns the same helper, along
        // with any call in flight and any parked reply.
        WSHelper helper = instances.get(key);
        if (helper == null) {
            helper = new WSHelper(key);
            instances.put(key, helper);
        }
        // Rebound even for an existing helper, so the latest screen asking for this key receives
        // later replies.
        helper.listener = listener;
        return helper;
    }

    public static String getUserAgent() {
        // Build.VERSION.RELEASE is the Android release text, so on a device reporting "14" this
        // ends in "(Android 14)".
        return "CAGTaxi/2.0.11 (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Binds a pending call to the listener of a new screen and hands over a reply that came while
     * none was bound.
     */
    public void resumeActivity(WSListener listener) {
        this.listener = listener;
        if (pendingReply != null) {
            // Cleared before running so that a reply which leads back into resumeActivity is not
            // delivered twice. The new listener's screen is not checked here.
            Runnable reply = pendingReply;
            pendingReply = null;
            reply.run();
        }
    }

    public void updateToken(WSListener listener, String guid, String token) {
        RequestParams params = new RequestParams();
        params.put("guid", guid);
        params.put("token", token);
        post(listener, "update_token", params, Reply.UPDATE_TOKEN, false, true);
    }

    public void getMandatoryVersion(WSListener listener) {
        get(listener, "get_mandatory_version", new RequestParams(), Reply.MANDATORY_VERSION, false, true);
    }

    /**
     * Uses the same endpoint and reply route as the GUID overload. This one looks the driver up by
     * nric and mobile, and it shows a loading dialog.
     */
    public void getProfile(WSListener listener, String nric, String mobile) {
        RequestParams params = new RequestParams();
        params.put("nric", nric);
        params.put("mobile", mobile);
        get(listener, "get_profile_new", params, Reply.PROFILE, true, true);
    }

    public void getProfile(WSListener listener, String guid) {
        RequestParams params = new RequestParams();
        params.put("guid", guid);
        get(listener, "get_profile_new", params, Reply.PROFILE, false, true);
    }

    public void register(WSListener listener, String guid, String vehicleNo, String company, String shift,
                         String token, RegistrationMode mode) {
        RequestParams params = new RequestParams();
        params.put("guid", guid);
        params.put("vehicle_no", vehicleNo);
        params.put("company", company);
        params.put("shift", shift);
        params.put("token", token);
        params.put("mode", mode.name());
        post(listener, "register_new", params, Reply.REGISTER, true, true);
    }

    /**
     * Both flags come from the caller. With reportErrors false, a failed refresh only logs and
     * dismisses any dialog.
     */
    public void getTaxiQueue(WSListener listener, boolean showLoading, boolean reportErrors) {
        get(listener, "get_taxi_queue_new", new RequestParams(), Reply.TAXI_QUEUE, showLoading, reportErrors);
    }

    public void getImportantMessage(WSListener listener, boolean showLoading, boolean reportErrors) {
        get(listener, "get_important_message", new RequestParams(), Reply.IMPORTANT_MESSAGE, showLoading, reportErrors);
    }

    public void getFlightList(WSListener listener, int terminal, String guid, int count, boolean showLoading) {
        RequestParams params = new RequestParams();
        params.put("terminal", terminal);
        params.put("guid", guid);
        params.put("count", count);
        get(listener, "get_flight_list", params, Reply.FLIGHT_LIST, showLoading, true);
    }

    /**
     * Each terminal flag goes as its own field, t1_notification to t4_notification, next to the
     * overall flag and the mute flag.
     */
    public void postNotificationSetting(WSListener listener, boolean notification, boolean t1, boolean t2,
                                        boolean t3, boolean t4, boolean mute, String guid, boolean showLoading) {
        RequestParams params = new RequestParams();
        params.put("guid", guid);
        params.put("notification", notification);
        params.put("t1_notification", t1);
        params.put("t2_notification", t2);
        params.put("t3_notification", t3);
        params.put("t4_notification", t4);
        params.put("mute", mute);
        post(listener, "notification_settings", params, Reply.POST_NOTIFICATION_SETTING, showLoading, true);
    }

    /**
     * Uses the same endpoint as postNotificationSetting. This GET reads the settings and replies
     * to a different callback.
     */
    public void getNotificationSetting(WSListener listener, String guid, boolean showLoading) {
        RequestParams params = new RequestParams();
        params.put("guid", guid);
        get(listener, "notification_settings", params, Reply.GET_NOTIFICATION_SETTING, showLoading, true);
    }

    public void getLanguageSetting(WSListener listener, String guid, boolean showLoading) {
        RequestParams params = new RequestParams();
        params.put("guid", guid);
        get(listener, "language_settings", params, Reply.GET_LANGUAGE_SETTING, showLoading, true);
    }

    public void postLanguageSetting(WSListener listener, String guid, String language, boolean showLoading) {
        RequestParams params = new RequestParams();
        params.put("guid", guid);
        params.put("language", language);
        post(listener, "language_settings", params, Reply.POST_LANGUAGE_SETTING, showLoading, true);
    }

    public void getNotificationHistory(WSListener listener, String guid, int page, boolean showLoading) {
        RequestParams params = new RequestParams();
        params.put("guid", guid);
        params.put("page", page);
        get(listener, "notification_history", params, Reply.NOTIFICATION_HISTORY, showLoading, true);
    }

    public void getFeedbackCategory(WSListener listener) {
        get(listener, "feedback_category", new RequestParams(), Reply.FEEDBACK_CATEGORY, false, true);
    }

    /**
     * Sends the form and every media file in one multipart request.
     */
    public void postFeedback(WSListener listener, String email, int terminal, int category, String description,
                             List<Media> medias, boolean showLoading) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("terminal", terminal);
        params.put("category", category);
        params.put("description", description);
        // Parts are named file0, file1 and so on, in list order. RequestParams.put throws
        // FileNotFoundException for a missing file, which leaves this method before anything is
        // sent. An empty list sends only the form fields.
        for (int i = 0; i < medias.size(); i++) {
            params.put("file" + i, new File(medias.get(i).getFileUrl()));
        }
        post(listener, "feedback", params, Reply.POST_FEEDBACK, showLoading, true);
    }

    private void get(WSListener listener, String endpoint, RequestParams params, Reply reply,
                     boolean showLoading, boolean reportErrors) {
        // Bound before showLoading, which reads this listener's context, so a null listener fails
        // there.
        this.listener = listener;
        showLoading(showLoading);
        Log.d("WSHelper", name + ": GET " + endpoint);
        // The handler keeps the full URL so that a failure reports the endpoint it belongs to.
        client.get(url(endpoint), params, new ReplyHandler(url(endpoint), reply, reportErrors));
    }

    private void post(WSListener listener, String endpoint, RequestParams params, Reply reply,
                      boolean showLoading, boolean reportErrors) {
        this.listener = listener;
        showLoading(showLoading);
        Log.d("WSHelper", name + ": POST " + endpoint);
        client.post(url(endpoint), params, new ReplyHandler(url(endpoint), reply, reportErrors));
    }

    private static String url(String endpoint) {
        // The endpoint is appended with no separator, so the base URL resource must end where an
        // endpoint name can follow directly.
        return CAGTaxi.getInstance().getString(R.string.ws_base_url) + endpoint;
    }

    private void showLoading(boolean show) {
        Context ctx = listener.getContext();
        // No dialog is shown unless one is requested and the context is an Activity that is not
        // finishing. Otherwise progress keeps its current value.
        if (show && ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
            progress = ProgressDialog.show(ctx, null, ctx.getString(R.string.loading));
        }
    }

    /**
     * Runs the reply on the bound listener, or keeps it for resumeActivity when none is bound: no
     * listener, or one whose screen is gone.
     */
    private void handOver(Runnable reply) {
        // The dialog is dismissed even when the reply is parked, so it never waits for a screen to
        // come back.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        progress = null;
        Context ctx = listener == null ? null : listener.getContext();
        // A context that is not an Activity, or an Activity that is finishing but not yet
        // destroyed, counts as bound, so the reply runs now.
        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isDestroyed())) {
            // Only one reply is held. A second one that arrives before resumeActivity replaces the
            // first.
            pendingReply = reply;
        } else {
            reply.run();
        }
    }

    private void deliver(Reply reply, JSONArray data) {
        // Routes by the Reply fixed when the call was made, to the listener bound now.
        switch (reply) {
            case UPDATE_TOKEN:
                listener.onUpdateToken(data);
                break;
            case MANDATORY_VERSION:
                listener.onGetMandatoryVersion(data);
                break;
            case PROFILE:
                listener.onGetProfileReceived(data);
                break;
            case REGISTER:
                listener.onRegisterReceived(data);
                break;
            case TAXI_QUEUE:
                listener.onGetTaxiQueueReceived(data);
                break;
            case IMPORTANT_MESSAGE:
                listener.onGetImportantMessage(data);
                break;
            case FLIGHT_LIST:
                listener.onGetFlightList(data);
                break;
            case POST_NOTIFICATION_SETTING:
                listener.onPostNotificationSetting(data);
                break;
            case GET_NOTIFICATION_SETTING:
                listener.onGetNotificationSetting(data);
                break;
            case GET_LANGUAGE_SETTING:
                listener.onGetLanguageSetting(data);
                break;
            case POST_LANGUAGE_SETTING:
                listener.onPostLanguageSetting(data);
                break;
            case NOTIFICATION_HISTORY:
                listener.onGetNotificationHistory(data);
                break;
            case FEEDBACK_CATEGORY:
                listener.onGetFeedbackCategory(data);
                break;
            case POST_FEEDBACK:
                listener.onPostFeedBack(data);
                break;
        }
    }

    /**
     * An error body {"message": ...} gives the message shown; otherwise a generic one.
     */
    private static String errorMessage(int statusCode, byte[] body) {
        try {
            // Any failure here, such as a null body, a body that is not a JSON object, or an
            // object without message, falls back to a fixed alert.
            return new JSONObject(new String(body, "UTF-8")).getString("message");
        } catch (Exception e) {
            // A status of 0 selects alert_no_connection. Any other status, such as 500 with an
            // HTML page, selects alert_error.
            return CAGTaxi.getInstance().getString(statusCode == 0 ? R.string.alert_no_connection : R.string.alert_error);
        }
    }

    /**
     * One handler exists per request and holds that request's URL, route and error flag. The
     * listener and dialog are read from the enclosing helper when the reply arrives.
     */
    private class ReplyHandler extends AsyncHttpResponseHandler {
        private final String url;
        private final Reply reply;
        private final boolean reportErrors;

        ReplyHandler(String url, Reply reply, boolean reportErrors) {
            this.url = url;
            this.reply = reply;
            this.reportErrors = reportErrors;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            final JSONArray data;
            try {
                String text = new String(body, "UTF-8").trim();
                // A trimmed body starting with [ is parsed as an array. Anything else must be a
                // single object, so {"ok":1} arrives as [{"ok":1}].
                data = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
            } catch (Exception e) {
                // A 2xx body that is empty or not JSON is treated as a failure with the same
                // status, which errorMessage turns into alert_error. The return keeps handOver
                // from running twice.
                onFailure(statusCode, headers, body, e);
                return;
            }
            handOver(new Runnable() {
                @Override
                public void run() {
                    deliver(reply, data);
                }
            });
        }

        @Override
        public void onFailure(final int statusCode, Header[] headers, final byte[] body, Throwable error) {
            Log.w("WSHelper", name + ": " + url + " failed (" + statusCode + ")", error);
            // Handed over even when errors are not reported, so the loading dialog is still
            // dismissed.
            handOver(new Runnable() {
                @Override
                public void run() {
                    if (reportErrors) {
                        // Reports the full URL, base included, not only the endpoint name.
                        listener.onWSError(errorMessage(statusCode, body), url);
                    }
                }
            });
        }
    }
}
