/*
 * Runs CDVInAppUpdate's actions through the CordovaApp harness and drives the update flow from the
 * fake manager's side: setUpdateAvailable, userAcceptsUpdate, the download steps and
 * installCompletes each stand for what the store or the user would do. The local exec idles the
 * main looper after every action so the update tasks' listeners have reported into the Results
 * callback before anything is asserted. checkForUpdate comes before startUpdate, which otherwise
 * answers with an error.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.ShadowAppUpdateManagerFactory;

/** CDVInAppUpdate's actions, with the app-update library's FakeAppUpdateManager in place of the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class CDVInAppUpdateTest {
    private CordovaApp app;
    private FakeAppUpdateManager store;

    @Before
    public void setUp() throws Exception {
        app = new CordovaApp();
        // Asks Cordova for the plugin so it is created now, before the stub factory's latest
        // manager is taken.
        app.pluginManager().getPlugin("CDVInAppUpdate");
        store = ShadowAppUpdateManagerFactory.latest();
    }

    @Test
    public void checkForUpdateReportsTheAvailableUpdateOrNone() throws Exception {
        // The code 10400 is passed back unchanged as versionCode.
        store.setUpdateAvailable(10400);
        JSONObject update = new JSONObject(exec("checkForUpdate").last());
        assertEquals(true, update.getBoolean("available"));
        assertEquals(10400, update.getInt("versionCode"));
        assertEquals(true, update.getBoolean("flexibleAllowed"));

        store.setUpdateNotAvailable();
        assertEquals(false, new JSONObject(exec("checkForUpdate").last()).getBoolean("available"));
    }

    @Test
    public void startUpdateSendsTheFlexibleStatesOnOneCallback() throws Exception {
        CordovaApp.Results early = exec("startUpdate");
        // Without a checked update, startUpdate fails at once.
        assertEquals(PluginResult.Status.ERROR.ordinal(), early.results.get(0).getStatus());

        store.setUpdateAvailable(10400);
        exec("checkForUpdate");
        CordovaApp.Results states = exec("startUpdate");
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        // Back in the app while the download waits: downloaded again.
        app.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        CordovaApp.Results complete = exec("completeUpdate");
        store.installCompletes();

        assertEquals(PluginResult.Status.OK.ordinal(), complete.results.get(0).getStatus());
        // Each fake step adds one state to the same callback, in order.
        assertEquals(List.of("pending", "downloading", "downloaded", "downloaded", "installing", "installed"), states.messages);
        // The callback is closed after "installed", so no state can follow it.
        assertFalse(states.results.get(states.results.size() - 1).getKeepCallback());
    }

    @Test
    public void declinedDialogCancelsAndFailedDownloadFails() throws Exception {
        store.setUpdateAvailable(10400);
        exec("checkForUpdate");
        CordovaApp.Results declined = exec("startUpdate");
        // Hands the activity a canceled result for request code 24681, as if the user declined the
        // update dialog.
        shadowOf(app.activity).callOnActivityResult(24681, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("canceled"), declined.messages);
        // The checked update starts one flow only.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("startUpdate").results.get(0).getStatus());

        // A new check gives startUpdate an update to start again.
        exec("checkForUpdate");
        CordovaApp.Results failed = exec("startUpdate");
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadFails();
        // A failed download ends the flow with "failed" after the two earlier states.
        assertEquals(List.of("pending", "downloading", "failed"), failed.messages);
    }

    @Test
    public void installerPackageAndInCallAnswerWhatAndroidSays() throws Exception {
        // With no install source recorded, the installer package is null.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, exec("getInstallerPackage").results.get(0).getMessageType());
        shadowOf(app.activity.getPackageManager()).setInstallSourceInfo(app.activity.getPackageName(), null, "com.android.vending");
        assertEquals("com.android.vending", exec("getInstallerPackage").last());

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Answers are the strings "true" and "false"; either an in-call audio mode or an off-hook
        // call state makes it "true", as the last two checks show.
        assertEquals("false", exec("isInCall").last());
        AudioManager audio = app.activity.getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals("true", exec("isInCall").last());
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(app.activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("true", exec("isInCall").last());
    }

    /** Runs action and lets the update tasks deliver on the main looper. */
    private CordovaApp.Results exec(String action) throws Exception {
        CordovaApp.Results results = app.exec("CDVInAppUpdate", action, "[]");
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }
}
