package plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdarel.lead.mobile.app.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStoreStandIn;

/** Starts the app as its users do and calls its plugins as the web page does. */
final class CordovaApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final CordovaWebView webView;

    CordovaApp() throws Exception {
        AndroidKeyStoreStandIn.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    PluginManager pluginManager() {
        return webView.getPluginManager();
    }

    /** Runs action on the plugin that Cordova made for service, with JSON arguments. */
    Results exec(String service, String action, String jsonArgs) throws JSONException {
        Results results = new Results(webView);
        pluginManager().getPlugin(service).execute(action, new JSONArray(jsonArgs), results);
        return results;
    }

    /** Runs the main looper until condition holds, for at most timeoutMillis. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** Sets the non-final static fields of the classes back to their defaults. */
    static void resetStatics(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    /** A callback that keeps what the plugin sends: strings as they are, other values as JSON. */
    static final class Results extends CallbackContext {
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Results(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
            messages.add(result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage());
        }

        String last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }
}
