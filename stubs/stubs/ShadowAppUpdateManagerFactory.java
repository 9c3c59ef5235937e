package stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store behind AppUpdateManagerFactory.create: hands out the app-update
 * library's own FakeAppUpdateManager, whose update, dialog and download states are set by calls.
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    private static FakeAppUpdateManager latest;

    @Implementation
    public static AppUpdateManager create(Context context) {
        latest = new FakeAppUpdateManager(context);
        return latest;
    }

    /** The manager that the last create handed out. */
    public static FakeAppUpdateManager latest() {
        return latest;
    }
}
