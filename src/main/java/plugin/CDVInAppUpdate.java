/*
 * Exposes Google Play in-app updates and two device queries to the Cordova JavaScript side. A
 * flexible update runs in steps. checkForUpdate caches the fetched AppUpdateInfo in lastInfo, then
 * startUpdate consumes that cache, stores the caller's callback and registers one install-state
 * listener. The listener forwards each status as a string result on that kept callback until a
 * terminal state (installed, failed, canceled) releases both. onActivityResult and onResume report
 * into the same callback, and the app sends completeUpdate once it has seen downloaded.
 * Separately, getInstallerPackage reports which package installed the app, and isInCall combines
 * audio mode with telephony call state.
 */
package plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVInAppUpdate extends CordovaPlugin {
    private static final String TAG = "CDVInAppUpdate";
    /**
     * Passed to startUpdateFlowForResult and matched in onActivityResult, so this plugin reacts
     * only to the result of its own update dialog.
     */
    private static final int REQUEST_CODE = 24681;

    /**
     * Play update client created once in initialize and used by every action and lifecycle hook
     * below.
     */
    private AppUpdateManager manager;
    /**
     * Info from the latest successful checkForUpdate; null before any check and again after
     * startUpdate consumes it.
     */
    private AppUpdateInfo lastInfo;
    /**
     * Callback of the startUpdate call whose flow is in progress; kept open across state events
     * and cleared by sendState on a terminal state.
     */
    private CallbackContext updateCallback;
    /**
     * Non-null exactly while a listener is registered with manager, which lets registerListener
     * and unregisterListener be called repeatedly without registering or removing twice.
     */
    private InstallStateUpdatedListener listener;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        manager = AppUpdateManagerFactory.create(cordova.getContext());
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute " + action);

        if ("checkForUpdate".equals(action)) {
            checkForUpdate(callbackContext);
        } else if ("startUpdate".equals(action)) {
            startUpdate(callbackContext);
        } else if ("completeUpdate".equals(action)) {
            // Triggers the install/restart — only sensible to call after
            // receiving a `downloaded` event.
            manager.completeUpdate();
            // The install is not awaited; success only means completeUpdate was requested.
            callbackContext.success();
        } else if ("getInstallerPackage".equals(action)) {
            getInstallerPackage(callbackContext);
        } else if ("isInCall".equals(action)) {
            isInCall(callbackContext);
        } else {
            return false;
        }
        return true;
    }

    private void checkForUpdate(final CallbackContext callbackContext) {
        // Asynchronous: the result reaches callbackContext from the Play task listeners, after
        // execute has already returned.
        manager.getAppUpdateInfo()
            .addOnSuccessListener(info -> {
                // Cached even when no update is available, because startUpdate validates the info
                // itself before using it.
                lastInfo = info;
                JSONObject result = new JSONObject();
                try {
                    // True only for UPDATE_AVAILABLE; any other availability value reports false.
                    result.put("available", info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE);
                    result.put("versionCode", info.availableVersionCode());
                    result.put("flexibleAllowed", info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
                } catch (JSONException e) {
                    callbackContext.error("json: " + e.getMessage());
                    return;
                }
                callbackContext.success(result);
            })
            .addOnFailureListener(e ->
                callbackContext.error(e.getMessage() == null ? "check failed" : e.getMessage()));
    }

    private void startUpdate(final CallbackContext callbackContext) {
        // Local copy, so the UI-thread lambda below still has this info after lastInfo is cleared.
        final AppUpdateInfo info = lastInfo;
        // Example: calling startUpdate twice after one check fails here the second time, because
        // the first call cleared lastInfo.
        if (info == null
                || info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                || !info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            callbackContext.error("no flexible update available; call checkForUpdate first");
            return;
        }
        // An info starts one flow only, so the next startUpdate needs a new checkForUpdate.
        lastInfo = null;

        // Replace any prior pending callback; state events go to the latest caller.
        this.updateCallback = callbackContext;
        // Registered before the flow starts so early state events are not missed; an
        // already-registered listener is reused.
        registerListener();

        // Hook the activity-result callback so we can detect a user-cancelled dialog.
        cordova.setActivityResultCallback(this);

        final Activity activity = cordova.getActivity();
        // The flow is launched on the UI thread; if it throws, the stored callback gets a terminal
        // failed event and the listener is removed.
        activity.runOnUiThread(() -> {
            try {
                manager.startUpdateFlowForResult(info, activity,
                    AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
                    REQUEST_CODE);
            } catch (Exception e) {
                // keepCallback false closes the JS callback and clears updateCallback.
                sendState("failed", false);
                unregisterListener();
            }
        });
        // No immediate success — wait for state callbacks.
    }

    /**
     * A second call while a listener is registered keeps the existing one.
     */
    private void registerListener() {
        if (listener != null) return;
        listener = state -> {
            // Nonterminal statuses keep the callback open; INSTALLED, FAILED and CANCELED close it
            // and remove the listener, so the next startUpdate registers afresh. Statuses not
            // listed send nothing.
            switch (state.installStatus()) {
                case InstallStatus.PENDING:
                    sendState("pending", true);
                    break;
                case InstallStatus.DOWNLOADING:
                    sendState("downloading", true);
                    break;
                case InstallStatus.DOWNLOADED:
                    sendState("downloaded", true);
                    break;
                case InstallStatus.INSTALLING:
                    sendState("installing", true);
                    break;
                case InstallStatus.INSTALLED:
                    sendState("installed", false);
                    unregisterListener();
                    break;
                case InstallStatus.FAILED:
                    sendState("failed", false);
                    unregisterListener();
                    break;
                case InstallStatus.CANCELED:
                    sendState("canceled", false);
                    unregisterListener();
                    break;
                default:
                    break;
            }
        };
        manager.registerListener(listener);
    }

    private void unregisterListener() {
        if (listener != null) {
            manager.unregisterListener(listener);
            listener = null;
        }
    }

    /**
     * Sends state as an OK string result; with keepCallback false the callback is dropped, so
     * later events are ignored until another startUpdate. Does nothing when no flow is waiting.
     */
    private void sendState(String state, boolean keepCallback) {
        if (updateCallback == null) return;
        PluginResult r = new PluginResult(PluginResult.Status.OK, state);
        r.setKeepCallback(keepCallback);
        updateCallback.sendPluginResult(r);
        if (!keepCallback) updateCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only non-OK results for this plugin's request code count; an accepted dialog is left to
        // the listener, which reports the download progress.
        if (requestCode == REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            // The update flow was not accepted; report it as `canceled`.
            sendState("canceled", false);
            unregisterListener();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // If a download finished while the app was in the background,
        // re-emit `downloaded` so the app can complete the install.
        // Skips the lookup unless an update flow is still waiting for events.
        if (updateCallback == null) return;
        // A failed lookup has no handler, so nothing is sent in that case.
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                sendState("downloaded", true);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops state events from reaching the plugin once it is destroyed.
        unregisterListener();
        super.onDestroy();
    }

    private void getInstallerPackage(final CallbackContext callbackContext) {
        Context ctx = cordova.getContext();
        String myPackage = ctx.getPackageName();
        String installer = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            // From API 30 (R) the installer comes from getInstallSourceInfo; older versions use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(myPackage).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(myPackage);
            }
        } catch (Exception e) {
            // A lookup error leaves installer null, which is reported the same way as an unknown
            // installer.
            Log.w(TAG, "installer lookup failed: " + e.getMessage());
        }
        // null = unknown installer.
        if (installer == null) {
            // An OK result with a null payload rather than an error, so the JS side receives null.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (String) null));
        } else {
            callbackContext.success(installer);
        }
    }

    private void isInCall(final CallbackContext callbackContext) {
        // Two independent signals: audio mode covers VoIP (managed by app),
        // telephony callState covers cellular. Either one true means "in a call".
        boolean inCall = false;
        Context ctx = cordova.getContext();

        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int mode = am.getMode();
                // MODE_CALL_SCREENING is compared only on API 30 (R) and above; MODE_RINGTONE, for
                // example, counts as in a call on any version.
                inCall = mode == AudioManager.MODE_IN_CALL
                    || mode == AudioManager.MODE_IN_COMMUNICATION
                    || mode == AudioManager.MODE_RINGTONE
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && mode == AudioManager.MODE_CALL_SCREENING);
            }
        } catch (Exception e) {
            Log.w(TAG, "audio mode lookup failed: " + e.getMessage());
        }

        // Telephony is consulted only when the audio mode did not already indicate a call.
        if (!inCall) {
            try {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // Anything but CALL_STATE_IDLE (RINGING, OFFHOOK) is a call in progress.
                    inCall = tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
                }
            } catch (Exception e) {
                // Errors are logged and leave inCall false, so a failed lookup reads as not in a
                // call.
                Log.w(TAG, "call state lookup failed: " + e.getMessage());
            }
        }

        // Always an OK boolean result; failures in either lookup never reach the caller as errors.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, inCall));
    }

}
