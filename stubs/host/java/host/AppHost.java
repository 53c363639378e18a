/*
 * Part of the host (Robolectric): starts the app from its manifest's launcher, plays the user's
 * part in the permission dialog, and runs the main thread until what is awaited has happened.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public final class AppHost {

    private AppHost() {
    }

    /** Robolectric's media player plays a sound only once it is told the sound's length. */
    public static void registerSounds() {
        Application app = RuntimeEnvironment.getApplication();
        for (String sound : new String[]{"scan_sound", "fail_sound", "success", "bounce"}) {
            int id = app.getResources().getIdentifier(sound, "raw", app.getPackageName());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(250, 0));
        }
    }

    /** The activity the manifest names as launcher, created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type, launcher).setup();
    }

    /** The user answers the activity's last permission request, allowing all or denying all. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Runs the main thread's due work, moving its clock on by a frame. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main thread, while the app's and the reader's threads go on, until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }
}
