/*
 * Handles Firebase Cloud Messaging tokens and data messages for the app. A new token is saved in
 * Prefs and sent to the server. When the app is in front and a message carries an "extra" object
 * with taxi_needed entries, those entries become per-terminal records posted as a taxi-needed
 * dialog event. Other data messages, including foreground ones whose taxi_needed array is empty,
 * are appended to a list of notification texts and shown as one system notification that
 * summarises all of them. The list comes from the application object, or from the "Authentication"
 * preferences in onCreate, and is saved back after each notification.
 */
package com.galterio.cagtaxi.fcmservices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import com.galterio.cagtaxi.CAGTaxi;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.activities.MainActivity;
import com.galterio.cagtaxi.events.EventPublisher;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.Prefs;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.galterio.cagtaxi.models.TaxiNeededTerminal;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";


    /**
     * Texts of the notifications shown so far. Its size drives the notification title count.
     */
    private List<String> noti_messages;

    @Override
    public void onCreate() {
        super.onCreate();

        noti_messages = CAGTaxi.getInstance().noti_messages;
        // Stored messages are restored only when the application's in-memory list is empty. A
        // restored list is a separate object from the application's list.
        if (noti_messages.size() == 0) {
            SharedPreferences prefs = getSharedPreferences("Authentication", MODE_PRIVATE);
            String strListNotiMsgs = prefs.getString("noti_messages", "");
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();
            // If there is no stored value, or it parses to null, the application's list is kept.
            List<String> lstNoti = gson.fromJson(strListNotiMsgs, type);
            if (lstNoti != null)
                noti_messages = lstNoti;
        }
    }

    /**
     * Firebase hands a new device token here; it is stored and sent to the server.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is saved before the server call, so it is kept locally even if the update does
        // not reach the server.
        Prefs.setToken(token);
        new WSHelper("update_token").updateToken(new WSListener(this), Prefs.getGUID(), token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Data Payload: " + remoteMessage.getData().toString());
            // Either value is null when its key is absent. A null audio still goes into the
            // channel id below.
            String msg = remoteMessage.getData().get("message");
            String audio = remoteMessage.getData().get("audio");
            Log.d(TAG, "Message: " + msg);
            Log.d(TAG, "Audio: " + audio);

            // Only a foreground app shows the in-app dialog. In the background every message, and
            // in front one without "extra", becomes a system notification.
            if (CAGTaxi.getInstance().isForeground && remoteMessage.getData().get("extra") != null) {
                try {
                    JSONObject jExtra = new JSONObject(remoteMessage.getData().get("extra"));
                    // getJSONArray throws JSONException if any of the four keys is missing or is
                    // not an array, and that drops the whole message.
                    JSONArray jTaxiInQueue = jExtra.getJSONArray("taxi_in_queue");
                    JSONArray jArrivalFlights = jExtra.getJSONArray("arrival_flights");
                    JSONArray jTaxiNeeded = jExtra.getJSONArray("taxi_needed");
                    JSONArray jLastActivated = jExtra.getJSONArray("last_activated_ts");

                    List<TaxiNeededTerminal> lstTaxiNeededTerminal = new ArrayList<>();
                    if (jTaxiNeeded.length() > 0 ) {
                        for (int i = 0; i < jTaxiNeeded.length(); i++) {
                            // Each entry is a terminal code, and T1 to T4 map to indexes 0 to 3 of
                            // the three parallel arrays. Example: ["T3"] reads index 2 of
                            // taxi_in_queue, arrival_flights and last_activated_ts and gives
                            // TaxiNeededTerminal(3, …). Any other code is still added, with
                            // terminal 0, zero counts and an empty time.
                            String strTerminal = jTaxiNeeded.optString(i);
                            int nTerminal = 0, nTaxiInQueue = 0, nArrivalFlights = 0;
                            String strLastActivate = "";
                            Date dateLastActivated = new Date();
                            switch (strTerminal) {
                                case "T1":
                                    nTerminal = 1;
                                    nTaxiInQueue = jTaxiInQueue.optInt(0);
                                    nArrivalFlights = jArrivalFlights.optInt(0);
                                    // A timestamp that does not match DATEFORMAT_WS2 throws
                                    // ParseException, which abandons every terminal in the
                                    // message.
                                    dateLastActivated = Helpers.DATEFORMAT_WS2.parse(jLastActivated.optString(0));
                                    strLastActivate = Helpers.FULLTIMEFORMAT.format(dateLastActivated);
                                    break;
                                case "T2":
                                    nTerminal = 2;
                                    nTaxiInQueue = jTaxiInQueue.optInt(1);
                                    nArrivalFlights = jArrivalFlights.optInt(1);
                                    dateLastActivated = Helpers.DATEFORMAT_WS2.parse(jLastActivated.optString(1));
                                    strLastActivate = Helpers.FULLTIMEFORMAT.format(dateLastActivated);
                                    break;
                                case "T3":
                                    nTerminal = 3;
                                    nTaxiInQueue = jTaxiInQueue.optInt(2);
                                    nArrivalFlights = jArrivalFlights.optInt(2);
                                    dateLastActivated = Helpers.DATEFORMAT_WS2.parse(jLastActivated.optString(2));
                                    strLastActivate = Helpers.FULLTIMEFORMAT.format(dateLastActivated);
                                    break;
                                case "T4":
                                    nTerminal = 4;
                                    nTaxiInQueue = jTaxiInQueue.optInt(3);
                                    nArrivalFlights = jArrivalFlights.optInt(3);
                                    dateLastActivated = Helpers.DATEFORMAT_WS2.parse(jLastActivated.optString(3));
                                    strLastActivate = Helpers.FULLTIMEFORMAT.format(dateLastActivated);
                                    break;
                            }

                            lstTaxiNeededTerminal.add(new TaxiNeededTerminal(nTerminal, nTaxiInQueue, nArrivalFlights, strLastActivate));
                        }

                        // Posted only when at least one entry exists. Subscribers run on this
                        // service's thread.
                        EventPublisher.getInstance().publishTaxiNeededDialog(lstTaxiNeededTerminal);

                    } else {
                        sendNotification(msg, audio );
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                sendNotification(msg, audio);
            }

        }
    }



    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String audio) {
        Intent intent = new Intent(this, MainActivity.class);

        // The message is appended before the builder reads the size, so the count includes it.
        // With two stored texts, a third gives the title "3 new Cabs@Changi notifications".
        noti_messages.add(messageBody);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is reused for every message, and FLAG_ONE_SHOT lets the pending intent be
        // sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Each distinct audio value gets its own channel. A null audio yields "channel_taxi_null"
        // by string concatenation.
        String channelId = "channel_taxi_" + audio;
        String channelName = "channel-taxi_" + audio;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getNotificationIcon())
                        .setColor(getResources().getColor(R.color.app_theme_color))
                        .setContentTitle((noti_messages.size()) + " new Cabs@Changi notification" + (noti_messages.size() > 1 ? "s" : ""))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // With more than one text, the inbox style lists every stored message, oldest first. A
        // single message relies on the plain content text.
        if (noti_messages.size() > 1) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            inboxStyle.setBigContentTitle(noti_messages.size() + " new Cabs@Changi notifications");

            for (int i = 0; i < noti_messages.size(); i++) {
                inboxStyle.addLine(noti_messages.get(i));
            }

            notificationBuilder.setStyle(inboxStyle);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the importance and sound it was
            // first given, so a later change to these settings does not reach existing channels.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(messageBody);
            channel.enableLights(true);
            channel.enableVibration(true);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel.setSound(defaultSoundUri, audioAttributes);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // The audio field is played only when it is a valid URL. prepare() blocks until the source
        // is ready. The player is released once it has played or failed to load.
        if(URLUtil.isValidUrl(audio)) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(audio);
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
            }
        }

        // The fixed id 0 makes each new notification replace the last one, and its summary then
        // stands for all stored messages.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        // The whole list is saved after each notification, so onCreate can restore the count after
        // the process restarts.
        SharedPreferences prefs = getSharedPreferences("Authentication", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(noti_messages);
        prefs.edit().putString("noti_messages", json).apply();

    }

    private int getNotificationIcon() {
        // Lollipop and later get the white notification icon, and earlier versions get the
        // launcher icon.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notifications_center2_white : R.drawable.ic_launcher;
    }

}
