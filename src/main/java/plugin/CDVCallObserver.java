/*
 * Watches the phone's call state and reports each change to JavaScript callbacks registered
 * through execute("on"), with optional local notifications switched on through execute("notify").
 * A manifest-style receiver starts a TelephonyManager listener, and a runtime receiver marks calls
 * the user dials, so the listener can tell outgoing calls from incoming ones. When a call that is
 * not outgoing rings, background threads look up matching leads on a REST host and post a
 * call-history record, which then triggers a CRM sync. A polling thread waits up to 30 seconds for
 * that work, then saves a JSON record under "latest" in default preferences and opens
 * MainActivity. The threads share results only through static fields, and the host access values
 * are stored AES-GCM encrypted with a key created during initialize.
 */
package plugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyProperties;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.evdarel.lead.mobile.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVCallObserver  extends CordovaPlugin {
    private final static String TAG = "CDVCallObserver";

    /**
     * The same value serves as the PendingIntent request code, the notification id and the
     * permission request code. Because the notification id never changes, each new notification
     * replaces the one shown before it.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Set by execute("on"); each type keeps only the most recent registration. Results go out with
     * keepCallback set, so one JS callback keeps receiving events for every later call.
     */
    private static CallbackContext DIALING_CALLBACK_CONTEXT;
    private static CallbackContext INCOMING_CALLBACK_CONTEXT;
    private static CallbackContext CONNECTED_CALLBACK_CONTEXT;
    private static CallbackContext DISCONNECTED_CALLBACK_CONTEXT;
    /**
     * Set true by OutgoingCallReceiver when a call is dialed. It is cleared on IDLE and RINGING,
     * and on OFFHOOK only when a dialing callback is registered. It is plain static, not volatile,
     * and is read on the listener's thread.
     */
    private static boolean IS_OUTGOING;
    /**
     * Set by fetchLead when the lookup returns an empty array; processData shows at most one
     * notification for it and then clears it.
     */
    private static volatile boolean IS_NOT_FOUND_LEAD_INFO;
    /**
     * These four flags are only ever set to true, by execute("notify"); nothing in this class
     * turns them off again.
     */
    private static boolean SHOULD_DIALING_NOTIFY;
    private static boolean SHOULD_INCOMING_NOTIFY;
    private static boolean SHOULD_CONNECTED_NOTIFY;
    private static boolean SHOULD_DISCONNECTED_NOTIFY;
    /**
     * Registered in the constructor and unregistered by onDestroy; null while not registered.
     */
    private OutgoingCallReceiver mOutgoing;
    /**
     * Fetched lazily on first use by showNotification and kept for every later call.
     */
    private static NotificationManager NOTIFICATION_MANAGER;
    /**
     * Raw text of the lead lookup response, placed unquoted as the "leads" value of the stored
     * record.
     */
    private static volatile String LATEST_INCOMING;
    /**
     * First element of the call-history POST response. The poller waits for it to become non-null,
     * so the RINGING branch resets it before each lookup.
     */
    private static volatile String CALL_HISTORIES_ID;
    /**
     * Set only when exactly one lead matches, and sent as project_id in the call-history body;
     * customer_id below follows the same rule.
     */
    private static String TARGET_LEAD_PROJECT_ID;
    private static String TARGET_LEAD_ID;
    /**
     * Read once, when the listener is first registered, and sent as tel_no in every call-history
     * POST.
     */
    private static String DEVICE_TEL_NUMBER;
    /**
     * Number of the ringing call with "+" removed, set by fetchLead; the poller compares it with
     * the number it is waiting for.
     */
    private static volatile String CALLER_TEL_NUMBER;
    /**
     * Comma-separated customer names of all matching leads, shown in the incoming notification.
     */
    private static volatile String TARGET_LEAD_NAME;
    /**
     * New random value per completed lookup; together with the history id it marks the stored
     * record.
     */
    private static volatile String UUID;

    /**
     * This encrypted file holds only the AES key that protects the four access values in default
     * preferences.
     */
    private static final String SHARED_PREFS_FILE = "encrypted_shared_prefs";
    private static final String ENCRYPT_KEY_ALIAS = "ENCRYPT_KEY";

    /**
     * Callers pass the same word as channel name, id and description. The channel is created only
     * if absent, so later calls cannot change its settings. Tapping the notification broadcasts
     * the tapNotification action, which NotificationReceiver handles once PhoneStateReceiver has
     * registered it.
     */
    public static void showNotification(String channelName, String channelId, String description, String contentTitle, String contentText, Context context) {
        // 通知タップ
        Intent intent = new Intent("plugin.CDVCallObserver.tapNotification");

        // From Android 12 a PendingIntent has to state its mutability, so FLAG_IMMUTABLE is passed
        // there and no flags are passed on older releases.
        PendingIntent pIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);
        }

        if (NOTIFICATION_MANAGER == null) {
            NOTIFICATION_MANAGER = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder;

        // Android 8+ takes importance from the channel and adds the full-screen intent; older
        // versions use priority. A tap on the notification sends the content intent on both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Returns null when no channel with this id exists yet, which is the only case in
            // which the block below runs.
            NotificationChannel channel = NOTIFICATION_MANAGER.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(description);
                channel.setLightColor(Color.GREEN);

                NOTIFICATION_MANAGER.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(context, channelId);
            // Android 8 and later take importance from the channel and also get the full-screen
            // intent; a tap sends the content intent on both paths.
            builder.setContentTitle(contentTitle)  // required
                    .setSmallIcon(R.drawable.ic_notification_incoming_call) // required
                    .setContentText(contentText)  // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setFullScreenIntent(pIntent, true)
                    .setContentIntent(pIntent)
                    .setTicker(contentTitle)
            ;
        } else {
            // Before Android 8 no channel exists, so the builder takes no channel id and the
            // priority set below decides importance.
            builder = new NotificationCompat.Builder(context);

            builder.setContentTitle(contentTitle)  // required
                    .setSmallIcon(R.drawable.ic_notification_incoming_call) // required
                    .setContentText(contentText)  // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setTicker(contentTitle)
                    .setPriority(Notification.PRIORITY_HIGH)
            ;
        }

        Notification notification = builder.build();
        // Notifying with a fixed id replaces any earlier notification from this class, whatever
        // its type.
        NOTIFICATION_MANAGER.notify(REQUEST_CODE, notification);
    }

    /**
     * Cordova calls this when it creates the plugin. init registers the outgoing-call receiver,
     * asks for phone permissions and makes sure the encryption key exists.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        init();

        Log.d(TAG, "Initialized");
    }

    /**
     * Ignores the intent's contents: any broadcast it receives sets up the call-state listener and
     * the tap receiver. These are held in static fields, so setup happens once per process.
     */
    public static class PhoneStateReceiver extends BroadcastReceiver {
        private static PhoneStateListener PHONE_STATE_LISTENER;
        private static TelephonyManager TEL_MANAGER;
        private static NotificationReceiver NOTIFICATION_RECEIVER;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "***onReceive");

            // TEL_MANAGER and PHONE_STATE_LISTENER are assigned together, and the tap receiver is
            // also created only on this first pass, while TEL_MANAGER is still null.
            if (TEL_MANAGER == null) {
                if (PHONE_STATE_LISTENER == null) {
                    Log.d(TAG, "***init PhoneStateListener");

                    // The listener keeps this context and uses it for preferences, notifications
                    // and starting the activity.
                    PHONE_STATE_LISTENER = new CustomPhoneStateListener(context);

                    TEL_MANAGER = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // With LISTEN_CALL_STATE the system calls onCallStateChanged on the listener
                    // for every call state change.
                    TEL_MANAGER.listen(PHONE_STATE_LISTENER, PhoneStateListener.LISTEN_CALL_STATE);

                    // Needs the phone permissions that init asks for, and may come back null or
                    // empty depending on the SIM.
                    DEVICE_TEL_NUMBER = TEL_MANAGER.getLine1Number();
                }
                if (NOTIFICATION_RECEIVER == null) {
                    Log.d(TAG, "***init NotificationReceiver");

                    // The application context is used because a receiver's own context may not
                    // register receivers, and the registration has to outlast this onReceive.
                    Context appContext = context.getApplicationContext();
                    NOTIFICATION_RECEIVER = new NotificationReceiver(appContext);

                    IntentFilter receiveFilter = new IntentFilter();
                    receiveFilter.addAction("plugin.CDVCallObserver.tapNotification");

                    // RECEIVER_NOT_EXPORTED exists from Android 13 and limits delivery to
                    // broadcasts from this app, such as the one the notification's PendingIntent
                    // sends.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        appContext.registerReceiver(NOTIFICATION_RECEIVER, receiveFilter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        appContext.registerReceiver(NOTIFICATION_RECEIVER, receiveFilter);
                    }
                }
            }
        }
    }

    /**
     * Handles a notification tap using the application context passed to the constructor, not the
     * one given to onReceive.
     */
    private static class NotificationReceiver extends BroadcastReceiver {
        private Context context;

        NotificationReceiver(Context context) {
            this.context = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("plugin.CDVCallObserver.tapNotification")) {
                // Saves the same record that processData writes, but only once the lookup and the
                // history post have both finished; otherwise it only opens the app.
                if (LATEST_INCOMING != null && UUID != null && CALL_HISTORIES_ID != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

                    // Builds for example
                    // {"id":"42","uuid":"…","caller_number":"15551234567","leads":[…]}, where
                    // leads is the raw lookup array text.
                    String latest = "{\"id\":\"" + CALL_HISTORIES_ID + "\"" +
                            ",\"uuid\":\"" + UUID + "\"" +
                            ",\"caller_number\":\"" + CALLER_TEL_NUMBER + "\"" +
                            ",\"leads\":" + LATEST_INCOMING + "}";

                    Log.d(TAG, "***latest: " + latest);

                    // commit writes synchronously, so the record is stored before the activity
                    // starts and calls getLatestIncomingCall.
                    sharedPreferences.edit().putString("latest", latest).commit();
                }

                // アプリ起動
                Intent launchIntent = new Intent();
                String pkgName = this.context.getPackageName();
                // The target is the package name plus ".MainActivity", so the activity has to sit
                // in the app's root package.
                launchIntent.setClassName(pkgName, pkgName + ".MainActivity");
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.context.startActivity(launchIntent);
            }
        }
    }

    /**
     * Maps call states to events: IDLE is disconnected; OFFHOOK is dialing(connected) or
     * connected; RINGING is dialing, or incoming plus the lead lookup.
     */
    private static class CustomPhoneStateListener extends PhoneStateListener {
        private final Context context;

        public CustomPhoneStateListener(Context context) {
            this.context=context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A null number becomes an empty string, and "+" is removed, so "+15551234567" becomes
            // "15551234567". This form is used in payloads, in the lookup and in the poller's
            // comparison.
            String tel_no = "";
            if (incomingNumber != null) {
                tel_no = incomingNumber.replace("+", "");
            }
            Log.d(TAG, "***state:" + state + ", number:" + tel_no);

            // Used both in notification text and as call_time in the call-history POST.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String nowDateTime = sdf.format(new Date());

            switch (state) {
               case TelephonyManager.CALL_STATE_IDLE:
                   Log.d(TAG, "***[IDLE] isOutgoing=" + IS_OUTGOING);

                   // 通話終了の通知
                   if (SHOULD_DISCONNECTED_NOTIFY) {
                       Log.d(TAG, "***notify");

                       showNotification("disconnected", "disconnected", "disconnected", "Call Monitor", "disconnected " + tel_no + " (" + nowDateTime + ")", context);
                   }
                   // 通話終了のコールバック
                   if (DISCONNECTED_CALLBACK_CONTEXT != null) {
                       Log.d(TAG, "***callback");

                       // Payload example: "disconnected-15551234567". Each event type sends its
                       // own prefix followed by the number.
                       PluginResult result = new PluginResult(PluginResult.Status.OK, "disconnected-" + tel_no);
                       result.setKeepCallback(true);
                       DISCONNECTED_CALLBACK_CONTEXT.sendPluginResult(result);
                   }

                   // Clearing here means the next RINGING or OFFHOOK is treated as incoming unless
                   // OutgoingCallReceiver marks it outgoing again.
                   IS_OUTGOING = false;

                   break;
               case TelephonyManager.CALL_STATE_OFFHOOK:
                   Log.d(TAG, "***[OFFHOOK] isOutgoing=" + IS_OUTGOING);

                   // An OFFHOOK that follows a dialed call means that call is now active;
                   // otherwise an incoming call was answered.
                   if (IS_OUTGOING) {
                       // 発信完了の通知
                       if (SHOULD_DIALING_NOTIFY) {
                           Log.d(TAG, "***notify");

                           showNotification("dialing", "dialing", "dialing", "Call Monitor", "dialing " + tel_no + " (" + nowDateTime + ")", context);
                       }
                       // 発信完了のコールバック
                       if (DIALING_CALLBACK_CONTEXT != null) {
                           Log.d(TAG, "***callback");

                           PluginResult result = new PluginResult(PluginResult.Status.OK, "dialing(connected)-" + tel_no);
                           result.setKeepCallback(true);
                           DIALING_CALLBACK_CONTEXT.sendPluginResult(result);

                           // Cleared only inside this branch, so without a registered dialing
                           // callback the flag stays true until the next IDLE or RINGING.
                           IS_OUTGOING = false;
                       }
                   } else if (!IS_OUTGOING) {
                       // 着信応答の通知
                       if (SHOULD_CONNECTED_NOTIFY) {
                           Log.d(TAG, "***notify");

                           showNotification("connected", "connected", "connected", "Call Monitor", "connected " + tel_no + " (" + nowDateTime + ")", context);
                       }
                       // 着信応答のコールバック
                       if (CONNECTED_CALLBACK_CONTEXT != null) {
                           Log.d(TAG, "***callback");

                           PluginResult result = new PluginResult(PluginResult.Status.OK, "connected-" + tel_no);
                           result.setKeepCallback(true);
                           CONNECTED_CALLBACK_CONTEXT.sendPluginResult(result);
                       }
                   }

                   break;
               case TelephonyManager.CALL_STATE_RINGING:
                   Log.d(TAG, "***[RINGING] isOutgoing=" + IS_OUTGOING);

                   // If the flag is already set when RINGING arrives, the state is reported as
                   // dialing with no number attached.
                   if (IS_OUTGOING) {
                       // 発信中の通知
                       if (SHOULD_DIALING_NOTIFY) {
                           Log.d(TAG, "***notify");

                           showNotification("ringing", "ringing", "ringing", "Call Monitor", "ringing " + tel_no + " (" + nowDateTime + ")", context);
                       }
                       // 発信中のコールバック
                       if (DIALING_CALLBACK_CONTEXT != null) {
                           Log.d(TAG, "***callback");

                           PluginResult result = new PluginResult(PluginResult.Status.OK, "dialing");
                           result.setKeepCallback(true);
                           DIALING_CALLBACK_CONTEXT.sendPluginResult(result);
                       }
                   }

                   // Checked again here, not with else, so a ringing outgoing call skips the
                   // lookup as well.
                   if (!IS_OUTGOING) {
                       // Clearing the history id keeps the poller from taking a previous call's id
                       // as this call's result.
                       CALL_HISTORIES_ID = null;
                       // Starts the lookup on its own thread and returns at once; on success the
                       // lookup chains the history post.
                       fetchLead(tel_no, nowDateTime);

                       // リード取得と通話履歴登録の完了を最大30秒待ちながら、揃い次第アプリを表示する
                       String target = tel_no;
                       // Checks every 100 ms for at most 30000 ms, about 300 passes. The loop
                       // stops once the lookup has stored this number and the history id is set,
                       // after processData has acted on that pass. With no lead, no id ever
                       // arrives: processData shows the not-found notification once, then the loop
                       // runs until the time limit.
                       Thread thread = new Thread(new Runnable() {
                           @Override
                           public void run() {
                               long start = System.currentTimeMillis();
                               while ((CALLER_TEL_NUMBER == null || !CALLER_TEL_NUMBER.equals(target) || CALL_HISTORIES_ID == null) && System.currentTimeMillis() - start <= 30000) {
                                   try {
                                       // An interrupt is only printed; the loop keeps going until
                                       // its own condition ends it.
                                       Thread.sleep(100);
                                   } catch (InterruptedException e) {
                                       e.printStackTrace();
                                   }

                                   processData();
                               }
                           }
                       });
                       thread.start();


                       // 着信のコールバック
                       if (INCOMING_CALLBACK_CONTEXT != null) {
                           Log.d(TAG, "***callback");

                           PluginResult result = new PluginResult(PluginResult.Status.OK, "incoming-" + tel_no);
                           result.setKeepCallback(true);
                           INCOMING_CALLBACK_CONTEXT.sendPluginResult(result);
                       }
                   }

                   IS_OUTGOING = false;

                   break;
            }
        }

        /**
         * Runs on the poller thread. The first branch needs the history id, which is only set
         * after a successful post, so it shows the notification and opens the app for the current
         * call's data.
         */
        private void processData() {
            if (LATEST_INCOMING != null && UUID != null && CALL_HISTORIES_ID != null) {
                // 表示用データを保存
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                String latest = "{\"id\":\"" + CALL_HISTORIES_ID + "\"" +
                        ",\"uuid\":\"" + UUID + "\"" +
                        ",\"caller_number\":\"" + CALLER_TEL_NUMBER + "\"" +
                        ",\"leads\":" + LATEST_INCOMING + "}";

                Log.d(TAG, "***latest: " + latest);

                sharedPreferences.edit().putString("latest", latest).commit();

                // 着信の通知: a tap on it stores the record again and opens the app.
                if (SHOULD_INCOMING_NOTIFY) {
                    // Text example: "incoming 15551234567 (A, B)" when two leads match.
                    showNotification("incoming", "incoming", "incoming", "Call Monitor", "incoming " + CALLER_TEL_NUMBER + " (" + TARGET_LEAD_NAME + ")", context);
                }

                // アプリ起動
                Intent intent = new Intent();
                String pkgName = context.getPackageName();
                intent.setClassName(pkgName, pkgName + ".MainActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The context is the one PhoneStateReceiver received, so it relies on
                // FLAG_ACTIVITY_NEW_TASK set above.
                context.startActivity(intent);
            } else if (IS_NOT_FOUND_LEAD_INFO && SHOULD_INCOMING_NOTIFY) {
                // 該当リードなしの着信の通知
                showNotification("incoming", "incoming", "incoming", "Call Monitor", "incoming " + CALLER_TEL_NUMBER + " (no lead found)", context);
            }
            // Cleared on every pass, so one not-found result produces at most one notification.
            IS_NOT_FOUND_LEAD_INFO = false;
        }

        /**
         * Runs on a new thread. It decrypts the four access values, queries leads for the number
         * and, when leads are found, chains postCallHistory. All failures, including decryption
         * and JSON errors, are logged by the catch and leave the shared fields unchanged.
         */
        private void fetchLead(String tel_no, String nowDateTime) {
            Log.d(TAG, "***[fetchLead]");

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                        // Reads the Base64 AES key from the encrypted file; decrypt throws if the
                        // stored values were made with a different key.
                        String enc_key = getEncryptionKey(context);

                        String host = decrypt(enc_key, sharedPreferences.getString("host", ""));
                        String tenant_id = decrypt(enc_key, sharedPreferences.getString("tenantId", ""));
                        String staff_id = decrypt(enc_key, sharedPreferences.getString("staffId", ""));
                        String api_key = decrypt(enc_key, sharedPreferences.getString("key", ""));

                        if (host != null && tenant_id != null && staff_id != null && api_key != null) {
                            // The path chains joins of customers with project_customers, projects,
                            // staffs, call statuses and counterparts, filters on tenant and on
                            // deleted_at being null, and groups four conditions comparing tel_1
                            // through tel_4 with the number.
                            URL targetURL = new URL("https://" + host + "/rest/customers=c/inner.join.project_customers=pc/pc.customer_id=c.id/inner.join.projects=p/p.id=pc.project_id/left.join.staffs=s/s.id=c.mybox_staff_id/left.join.call_statuses=cs/cs.id=c.call_status/left.join.call_counterparts=cc/cc.id=c.call_counterpart/sel.cc.name=last_call_counterpart/sel.cs.name=last_call_status/sel.p.name=project_name/sel.s.name=staff_name/sel.c.*/sel.pc.*/sel.p.*/sel.c.name=customer_name/sel.c.name=customer_name/c.deleted_at=/_NULL_/c.tenant_id=/" + tenant_id + "/(/c.tel_1=/" + tel_no + "/c.tel_2=/" + tel_no + "/c.tel_3=/" + tel_no + "/c.tel_4=/" + tel_no + "/)/?key=" + api_key);
                            HttpURLConnection connection = (HttpURLConnection) targetURL.openConnection();
                            connection.setRequestMethod("GET");
                            connection.connect();

                            int responseCode = connection.getResponseCode();

                            // A 404 is handled like a 200, except that its body comes from the
                            // error stream; both bodies have to parse as a JSON array.
                            if (responseCode == 200 || responseCode == 404) {
                                StringBuilder result = new StringBuilder();

                                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseCode == 200 ? connection.getInputStream() : connection.getErrorStream()));
                                String line;
                                while ((line = bufferedReader.readLine()) != null) {
                                    result.append(line);
                                }

                                bufferedReader.close();

                                // Parsing happens before any field is assigned, so a body that is
                                // not an array throws and leaves the previous call's fields in
                                // place.
                                JSONArray leads = new JSONArray(result.toString());
                                // These fields are set before the count check, so even with no
                                // leads the caller number, uuid and raw text belong to this call.
                                LATEST_INCOMING = result.toString();
                                UUID = java.util.UUID.randomUUID().toString();
                                CALLER_TEL_NUMBER = tel_no;
                                TARGET_LEAD_NAME = "";
                                TARGET_LEAD_PROJECT_ID = null;
                                TARGET_LEAD_ID = null;

                                // Zero leads sets the flag and returns without posting, so
                                // CALL_HISTORIES_ID stays null; one lead keeps its ids; two or
                                // more leave both ids null.
                                if (leads.length() == 0) {
                                    // 該当リードなし
                                    IS_NOT_FOUND_LEAD_INFO = true;
                                    return;
                                } else if (leads.length() == 1) {
                                    // リードが1件のみならIDを保持する
                                    TARGET_LEAD_PROJECT_ID = leads.getJSONObject(0).getString("project_id");
                                    TARGET_LEAD_ID = leads.getJSONObject(0).getString("customer_id");
                                }

                                // Two leads named "A" and "B" give "A, B": the separator is added
                                // after every name except the last.
                                for (int i = 0 ; i < leads.length() ; i++) {
                                    JSONObject lead = leads.getJSONObject(i);

                                    String customer_name = lead.getString("customer_name");

                                    TARGET_LEAD_NAME += customer_name;
                                    if (i != leads.length() - 1) {
                                        TARGET_LEAD_NAME += ", ";
                                    }
                                }

                                // Called only after the lead ids are set, because the POST body
                                // reads them from the static fields.
                                postCallHistory(nowDateTime);
                            } else {
                                Log.d(TAG, "***ERROR");
                            }
                        } else {
                            Log.d(TAG, "CDL access information is nothing.");
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Failed to fetch", ex);
                    }
                }
            });
            thread.start();
        }

        /**
         * Runs on a new thread and decrypts the access values again. It posts the call record and
         * stores the returned id, which both completes the poller's wait and starts the CRM sync.
         */
        private void postCallHistory(String nowDateTime) {
            Log.d(TAG, "***[postCallHistory]");

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                        String enc_key = getEncryptionKey(context);

                        String host = decrypt(enc_key, sharedPreferences.getString("host", ""));
                        String tenant_id = decrypt(enc_key, sharedPreferences.getString("tenantId", ""));
                        String staff_id = decrypt(enc_key, sharedPreferences.getString("staffId", ""));
                        String api_key = decrypt(enc_key, sharedPreferences.getString("key", ""));

                        if (host != null && tenant_id != null && staff_id != null && api_key != null) {
                            URL targetURL = new URL("https://" + host + "/rest/call_histories/?key=" + api_key);
                            HttpURLConnection connection = (HttpURLConnection) targetURL.openConnection();
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestMethod("POST");

                            // call_type and active_flag are sent as fixed strings; project_id and
                            // customer_id are added only when exactly one lead matched.
                            JSONObject body = new JSONObject()
                                    .put("staff_id", staff_id)
                                    .put("tel_no", DEVICE_TEL_NUMBER)
                                    .put("caller_number", CALLER_TEL_NUMBER)
                                    .put("call_time", nowDateTime)
                                    .put("call_type", "4")
                                    .put("active_flag", "1");

                            if (TARGET_LEAD_PROJECT_ID != null) {
                                body.put("project_id", TARGET_LEAD_PROJECT_ID);
                            }
                            if (TARGET_LEAD_ID != null) {
                                body.put("customer_id", TARGET_LEAD_ID);
                            }

                            // getOutputStream opens the connection, so the body is written first
                            // and the later connect() call has no further effect.
                            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
                            osw.write(body.toString());
                            osw.close();
                            connection.connect();

                            int responseCode = connection.getResponseCode();

                            if (responseCode == 200 || responseCode == 404) {
                                StringBuilder result = new StringBuilder();

                                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseCode == 200 ? connection.getInputStream() : connection.getErrorStream()));
                                String line;
                                while ((line = bufferedReader.readLine()) != null) {
                                    result.append(line);
                                }

                                bufferedReader.close();

                                // The response has to be a JSON array; its first element is read
                                // as a string and becomes the history id.
                                JSONArray res = new JSONArray(result.toString());

                                // Once this id is set, the poller's next pass finds all data ready
                                // and opens the app.
                                CALL_HISTORIES_ID = res.getString(0);

                                // CRM連携を実行する
                                execCrmIntegration(CALL_HISTORIES_ID, host, api_key);
                            } else {
                                Log.d(TAG, "***ERROR");
                            }
                        } else {
                            Log.d(TAG, "CDL access information is nothing.");
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Failed to post", ex);
                    }
                }
            });
            thread.start();
        }

        /**
         * Posts the api key and history id as JSON to the sync endpoint. Only a 200 counts as
         * success, and any other status or exception is just logged.
         */
        private void execCrmIntegration(String call_history_id, String host, String api_key) {
            Log.d(TAG, "***[execCrmIntegration]");

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (host != null && api_key != null && call_history_id != null) {
                            URL url = new URL("https://" + host + "/api/crm-connector/sync");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestMethod("POST");

                            JSONObject body = new JSONObject()
                                    .put("api_key", api_key)
                                    .put("call_history_id", call_history_id);

                            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
                            osw.write(body.toString());
                            osw.close();
                            connection.connect();

                            int responseCode = connection.getResponseCode();

                            if (responseCode == 200) {
                                Log.d(TAG, "***CRM integration success");
                            } else {
                                Log.d(TAG, "***CRM integration failed: HTTP " + responseCode);
                            }
                        } else {
                            Log.d(TAG, "CRM integration parameters is nothing.");
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "Failed to exec CRM integration", ex);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * An inner class so it can reach cordova. It registers itself in the constructor and only sets
     * IS_OUTGOING, which the listener reads on the next state change.
     */
    private class OutgoingCallReceiver extends BroadcastReceiver {
        public OutgoingCallReceiver() {
            Context appContext = cordova.getActivity().getApplicationContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                appContext.registerReceiver(this, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL), Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(this, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
            }
        }

        /**
         * Unregisters through the same application context used for registration; onDestroy nulls
         * the field afterwards, so this is never called twice.
         */
        public void destroy() {
            Context appContext = cordova.getActivity().getApplicationContext();
            appContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                Log.d(TAG, "NEW_OUTGOING_CALL");

                IS_OUTGOING = true;
            }
        }
    }

    /**
     * Returns true for every action, known or not. Only getLatestIncomingCall sends a result, and
     * setCDLAccessInfo sends one only on failure; "on" leaves its context pending for later
     * events.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Call: execute " + action);

        if ("on".equals(action)) {
            // Throws JSONException when no argument is given; an unknown type is ignored.
            String type = data.getString(0);
            if ("dialing".equals(type)) {
                DIALING_CALLBACK_CONTEXT = callbackContext;
            } else if ("incoming".equals(type)) {
                INCOMING_CALLBACK_CONTEXT = callbackContext;
            } else if ("connected".equals(type)) {
                CONNECTED_CALLBACK_CONTEXT = callbackContext;
            } else if ("disconnected".equals(type)) {
                DISCONNECTED_CALLBACK_CONTEXT = callbackContext;
            }
        } else if ("notify".equals(action)) {
            String type = data.getString(0);
            if ("dialing".equals(type)) {
                SHOULD_DIALING_NOTIFY = true;
            } else if ("incoming".equals(type)) {
                SHOULD_INCOMING_NOTIFY = true;
            } else if ("connected".equals(type)) {
                SHOULD_CONNECTED_NOTIFY = true;
            } else if ("disconnected".equals(type)) {
                SHOULD_DISCONNECTED_NOTIFY = true;
            }
        } else if ("getLatestIncomingCall".equals(action)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());

            String latest = sharedPreferences.getString("latest", null);

            // Sends the stored record string, or null when none has been saved.
            PluginResult result = new PluginResult(PluginResult.Status.OK, latest);
            callbackContext.sendPluginResult(result);
        } else if ("clearLatestIncomingCall".equals(action)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());

            // Putting null removes the entry, so a later getLatestIncomingCall returns null.
            sharedPreferences.edit().putString("latest", null).commit();

            // CALL_HISTORIES_ID and TARGET_LEAD_NAME are left as they are, but with
            // LATEST_INCOMING and UUID null a later tap stores nothing and only opens the app.
            CDVCallObserver.LATEST_INCOMING = null;
            CDVCallObserver.TARGET_LEAD_PROJECT_ID = null;
            CDVCallObserver.TARGET_LEAD_ID = null;
            CDVCallObserver.CALLER_TEL_NUMBER = null;
            CDVCallObserver.UUID = null;
        } else if ("setCDLAccessInfo".equals(action)) {
            // Arguments are read by position as host, tenant, staff and key; fewer than four
            // throws JSONException before anything is stored.
            String host = data.getString(0);
            String tenant_id = data.getString(1);
            String staff_id = data.getString(2);
            String key = data.getString(3);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());

            // Each field is committed separately, so a failure partway leaves the earlier fields
            // stored; the error is logged and sent to the JS side.
            try {
                // Each field is committed separately, so a failure partway leaves the earlier
                // fields stored; the error is logged and sent to the JS side.
                String enc_key = getEncryptionKey(cordova.getContext());

                sharedPreferences.edit().putString("host", encrypt(enc_key, host)).commit();
                sharedPreferences.edit().putString("tenantId", encrypt(enc_key, tenant_id)).commit();
                sharedPreferences.edit().putString("staffId", encrypt(enc_key, staff_id)).commit();
                sharedPreferences.edit().putString("key", encrypt(enc_key, key)).commit();
            } catch (Exception ex) {
                Log.w(TAG, "Failed to put CDL access info", ex);
                callbackContext.error("Failed to put CDL access info: " + ex.getMessage());
            }
        } else if ("clearCDLAccessInfo".equals(action)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());

            // Removes the four entries but keeps the AES key, so a later setCDLAccessInfo encrypts
            // with the same key.
            sharedPreferences.edit().putString("host", null).commit();
            sharedPreferences.edit().putString("tenantId", null).commit();
            sharedPreferences.edit().putString("staffId", null).commit();
            sharedPreferences.edit().putString("key", null).commit();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        if (mOutgoing != null) {
            mOutgoing.destroy();
            mOutgoing = null;
        }
        super.onDestroy();
    }

    /**
     * Registers the outgoing-call receiver only once. It asks for all three permissions if any one
     * is missing and then makes sure the AES key exists.
     */
    private void init() {
        if (mOutgoing == null) {
            mOutgoing = new OutgoingCallReceiver();
        }

        Activity a = this.cordova.getActivity();
        if (a.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
            a.checkSelfPermission(android.Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED ||
            a.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous and its result is not handled here, so this call does
            // not wait for the user's answer.
            a.requestPermissions(
                new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_NUMBERS, android.Manifest.permission.READ_CALL_LOG},
                    REQUEST_CODE);
        }

        try {
            // A failure is only printed; without a stored key, encrypting or decrypting the access
            // values fails later.
            initializeEncryptionKey();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the encrypted file under a Keystore-backed master key and stores a new 256-bit AES key
     * there, Base64-encoded, only when none exists, so the key survives app restarts.
     */
    private void initializeEncryptionKey() throws GeneralSecurityException, IOException {
        MasterKey masterKey = new MasterKey.Builder(cordova.getContext())
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                cordova.getContext(),
                SHARED_PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );

        if (!sharedPreferences.contains(ENCRYPT_KEY_ALIAS)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            keyGenerator.init(256);

            SecretKey key = keyGenerator.generateKey();

            String encryptKey = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);

            // apply writes in the background; the key is in the file only if this runs before any
            // access values are saved.
            sharedPreferences.edit().putString(ENCRYPT_KEY_ALIAS, encryptKey).apply();
        }
    }

    /**
     * Reopens the file with the same master key and the same schemes used when the key was
     * created, which the file needs in order to be read. Returns null when no key has been stored.
     */
    private static String getEncryptionKey(Context context) throws GeneralSecurityException, IOException {
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                context,
                SHARED_PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );

        return sharedPreferences.getString(ENCRYPT_KEY_ALIAS, null);
    }

    /**
     * Output is Base64 of a 12-byte random IV followed by the ciphertext and a 16-byte tag. Five
     * UTF-8 bytes give 5 + 16 + 12 = 33 bytes, which is 44 Base64 characters; Base64.DEFAULT also
     * adds a line break.
     */
    private static String encrypt(String key, String data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        SecretKeySpec secretKey = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");

        SecureRandom secureRandom = new SecureRandom();
        // A fresh IV on every call is needed because GCM must never reuse an IV with the same key,
        // and it also makes equal values encrypt differently.
        byte[] iv = new byte[12];
        secureRandom.nextBytes(iv);
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);

        byte[] cipherText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        byte[] result = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);

        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    /**
     * Reverses encrypt by taking the first 12 decoded bytes as the IV and the rest as ciphertext
     * plus tag. A wrong key or altered data fails the tag check in doFinal and throws, and input
     * shorter than 12 bytes fails at the first copy.
     */
    private static String decrypt(String key, String cipherText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        byte[] decoded = Base64.decode(cipherText, Base64.DEFAULT);

        byte[] iv = new byte[12];
        System.arraycopy(decoded, 0, iv, 0, iv.length);
        byte[] cipherBytes = new byte[decoded.length - iv.length];
        System.arraycopy(decoded, iv.length, cipherBytes, 0, cipherBytes.length);

        // The key is the Base64 string from getEncryptionKey, decoded the same way encrypt decodes
        // it.
        SecretKeySpec secretKey = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
        byte[] plainText = cipher.doFinal(cipherBytes);

        return new String(plainText, StandardCharsets.UTF_8);
    }
}
