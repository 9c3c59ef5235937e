package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.evdarel.lead.mobile.app.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.nio.file.Paths;
import java.util.List;

import stubs.LeadServer;

/**
 * CDVCallObserver's actions, call states and lead lookup. The lookup threads of an incoming call
 * from a number without leads poll for 30 s, so that case runs last (methods run in name order).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CDVCallObserverTest {
    private static final String[] PHONE_PERMISSIONS = {
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_CALL_LOG};

    private final Application application = RuntimeEnvironment.getApplication();
    private LeadServer server;

    @Before
    public void setUp() throws Exception {
        // Static fields of the plugin and its receiver keep their values from one test method to
        // the next while the classes stay loaded; this sets them back to null or false.
        CordovaApp.resetStatics(CDVCallObserver.class, CDVCallObserver.PhoneStateReceiver.class);
        // Port 0 lets the system pick a free port, which host() then reports; both paths are
        // relative to the working directory, so target/lead-server.p12 must exist before the tests
        // run.
        server = new LeadServer(Paths.get("stubs/leads.tsv"), Paths.get("target/lead-server.p12"), 0).start();
    }

    @After
    public void tearDown() {
        // A new server per test starts its request count and history ids from zero again.
        server.stop();
    }

    @Test
    public void callStatesReachTheirCallbacksAndNotifications() throws Exception {
        // Permissions are not granted yet, so starting the activity requests them, as the next
        // line checks.
        CordovaApp app = new CordovaApp();
        // List.of keeps order, so all three must be asked for in one request, in this order.
        assertEquals(List.of(PHONE_PERMISSIONS), List.of(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(application).grantPermissions(PHONE_PERMISSIONS);

        // The next line registers dialing again and replaces this callback, which is why this one
        // stays empty while the later one receives the event.
        CordovaApp.Results replaced = app.exec("CDVCallObserver", "on", "[\"dialing\"]");
        CordovaApp.Results dialing = app.exec("CDVCallObserver", "on", "[\"dialing\"]");
        CordovaApp.Results connected = app.exec("CDVCallObserver", "on", "[\"connected\"]");
        CordovaApp.Results disconnected = app.exec("CDVCallObserver", "on", "[\"disconnected\"]");
        // After notify, each of these states posts a notification on the channel of the same name
        // when it is reached.
        app.exec("CDVCallObserver", "notify", "[\"dialing\"]");
        app.exec("CDVCallObserver", "notify", "[\"connected\"]");
        app.exec("CDVCallObserver", "notify", "[\"disconnected\"]");

        // Each PHONE_STATE broadcast reaches the manifest's receiver; the listener is attached once.
        application.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        application.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Marks the next off-hook as outgoing, so it reports dialing rather than connected.
        application.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        // The broadcasts are queued on the main looper; idling runs the receivers before any state
        // is set.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTelephonyManager telephony = shadowOf(application.getSystemService(TelephonyManager.class));

        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The message is the state, a dash and the number; no number was given here, so it reads
        // "dialing(connected)-".
        assertEquals(List.of("dialing(connected)-"), dialing.messages);
        assertTrue(dialing.results.get(0).getKeepCallback());
        assertTrue(replaced.messages.isEmpty());
        assertEquals("dialing", latestNotification().getChannelId());

        // Attaching the listener gave the first IDLE.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(List.of("disconnected-", "disconnected-"), disconnected.messages);
        assertEquals("disconnected", latestNotification().getChannelId());

        // Off hook without NEW_OUTGOING_CALL is an answered incoming call.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The outgoing mark is not used again, so this off-hook reaches only connected and dialing
        // keeps its one message.
        assertEquals(List.of("connected-"), connected.messages);
        assertEquals(1, dialing.messages.size());
        assertEquals("connected", latestNotification().getChannelId());

        // The activity registered one OutgoingCallReceiver at run time; destroying it through the
        // controller unregisters it.
        assertEquals(1, outgoingReceivers());
        app.controller.destroy();
        assertEquals(0, outgoingReceivers());
    }

    @Test
    public void incomingCallWithLeadsPostsHistoryStoresLatestAndOpensApp() throws Exception {
        shadowOf(application).grantPermissions(PHONE_PERMISSIONS);
        CordovaApp first = new CordovaApp();
        // The third argument, "staff-1", comes back as staff_id in the posted history.
        first.exec("CDVCallObserver", "setCDLAccessInfo", "[\"" + server.host() + "\",\"10\",\"staff-1\",\"key-10\"]");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        String storedHost = prefs.getString("host", null);
        // The host is kept as Base64 of encrypted bytes, not as given.
        assertNotEquals(server.host(), storedHost);
        // IV, ciphertext, GCM tag.
        assertEquals(12 + server.host().length() + 16, Base64.decode(storedHost, Base64.DEFAULT).length);
        // The encryption key is not kept in this preferences file under ENCRYPT_KEY.
        assertFalse(application.getSharedPreferences("encrypted_shared_prefs", Context.MODE_PRIVATE).contains("ENCRYPT_KEY"));

        // A second start keeps the key that encrypted the access info.
        CordovaApp app = new CordovaApp();
        CordovaApp.Results incoming = app.exec("CDVCallObserver", "on", "[\"incoming\"]");
        app.exec("CDVCallObserver", "notify", "[\"incoming\"]");
        // This device number is posted as the history's tel_no.
        shadowOf(application.getSystemService(TelephonyManager.class)).setLine1Number("15550009999");
        application.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes each intent it returns; draining the queue leaves only
        // the starts made by the rings below.
        while (shadowOf(application).getNextStartedActivity() != null) { }

        ShadowTelephonyManager telephony = shadowOf(application.getSystemService(TelephonyManager.class));

        // A number with one lead: its history names that lead.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
        assertMainActivityStarted();
        // The lookup, history post and sync finish off the main thread, so the test polls the
        // server for up to 10 s; ids count from "1".
        assertTrue(CordovaApp.waitFor(() -> server.syncedHistoryIds().size() == 1, 10000));
        assertEquals("101", server.histories().get("1").getString("customer_id"));
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);

        // A number with two leads: its history names neither.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        // The "+" of +15551234567 is dropped, giving "incoming-15551234567"; the same digits are
        // posted as caller_number.
        assertEquals(List.of("incoming-0312345678", "incoming-15551234567"), incoming.messages);

        // The record is stored and the notification shown before MainActivity is opened.
        assertMainActivityStarted();
        assertTrue(CordovaApp.waitFor(() -> server.syncedHistoryIds().size() == 2, 10000));
        JSONObject history = server.histories().get("2");
        assertEquals("staff-1", history.getString("staff_id"));
        assertEquals("15550009999", history.getString("tel_no"));
        assertEquals("15551234567", history.getString("caller_number"));
        // With two leads the history names no customer or project, only the staff and the two
        // numbers.
        assertFalse(history.has("customer_id"));
        assertFalse(history.has("project_id"));
        assertEquals(List.of("1", "2"), server.syncedHistoryIds());

        // The latest preference holds the last looked-up call as JSON: the server's history id,
        // the caller number and the leads found.
        JSONObject latest = new JSONObject(prefs.getString("latest", null));
        assertEquals("2", latest.getString("id"));
        assertEquals("15551234567", latest.getString("caller_number"));
        JSONArray leads = latest.getJSONArray("leads");
        assertEquals(2, leads.length());
        assertEquals("Hanako Sato", leads.getJSONObject(0).getString("customer_name"));
        assertEquals("Taro Suzuki", leads.getJSONObject(1).getString("customer_name"));
        // The text is "incoming", the number, then the leads' customer names joined by ", " in
        // brackets, or "(no lead found)" when none match.
        assertEquals("incoming 15551234567 (Hanako Sato, Taro Suzuki)",
            latestNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        CordovaApp.Results got = app.exec("CDVCallObserver", "getLatestIncomingCall", "[]");
        assertEquals(latest.toString(), new JSONObject(got.last()).toString());

        // A tap on the notification stores the record again and opens the app.
        prefs.edit().remove("latest").commit();
        // Sends the notification's PendingIntent as a tap would; idling runs what it starts.
        latestNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(latest.toString(), new JSONObject(prefs.getString("latest", null)).toString());
        assertMainActivityStarted();

        app.exec("CDVCallObserver", "clearLatestIncomingCall", "[]");
        // After clearing, the action still succeeds, with a null message instead of the record.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL,
            app.exec("CDVCallObserver", "getLatestIncomingCall", "[]").results.get(0).getMessageType());
    }

    @Test
    public void noLeadPostsNoHistoryAndClearedAccessInfoMakesNoLookup() throws Exception {
        shadowOf(application).grantPermissions(PHONE_PERMISSIONS);
        CordovaApp app = new CordovaApp();
        app.exec("CDVCallObserver", "setCDLAccessInfo", "[\"" + server.host() + "\",\"10\",\"staff-1\",\"key-10\"]");
        // No callback is registered here; only the notification shows the outcome.
        app.exec("CDVCallObserver", "notify", "[\"incoming\"]");
        application.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTelephonyManager telephony = shadowOf(application.getSystemService(TelephonyManager.class));

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550000000");
        // The notification text depends on the lookup's answer, so the test waits for it.
        assertTrue(CordovaApp.waitFor(() -> latestNotification() != null, 10000));
        assertEquals("incoming 15550000000 (no lead found)",
            latestNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The lookup is the only request: with no lead nothing is posted or synced, and no latest
        // record is stored.
        assertEquals(1, server.requests());
        assertTrue(server.histories().isEmpty());
        assertNull(PreferenceManager.getDefaultSharedPreferences(application).getString("latest", null));

        app.exec("CDVCallObserver", "clearCDLAccessInfo", "[]");
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        // Gives a lookup time to reach the server; the count staying at 1 shows that cleared
        // access info sends no request.
        Thread.sleep(1000);
        assertEquals(1, server.requests());
    }

    /**
     * The most recent notification, or null when none is posted, which the waits rely on.
     */
    private Notification latestNotification() {
        List<Notification> all = shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private long outgoingReceivers() {
        return shadowOf(application).getRegisteredReceivers().stream()
            .filter(w -> w.broadcastReceiver.getClass().getSimpleName().equals("OutgoingCallReceiver")).count();
    }

    /**
     * The one-element array carries the intent out of the lambda, which cannot assign a local
     * variable.
     */
    private void assertMainActivityStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        assertTrue(CordovaApp.waitFor(() -> (started[0] = shadowOf(application).getNextStartedActivity()) != null, 10000));
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
