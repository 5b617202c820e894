/*
 * Boots the app under Robolectric and reports what the launcher activity shows. launch resolves
 * the activity from the manifest's launch intent, so other tests never name the class. run reports
 * the loaded URL and splash state, advances the main looper 1.3 seconds, then reports again. main
 * runs that test through JUnitCore without a build tool.
 */
package product.t.sharkdata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app in Robolectric as Android does: the manifest's application, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The activity that the manifest's launcher intent resolves to, created, started and resumed. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line would then throw a NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void run() throws Exception {
        Activity activity = launch().get();
        report(activity);
        // 1300 ms of main-looper time is enough for the splash to be hidden, so the second report
        // should show it gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        report(activity);
    }

    private static void report(Activity activity) {
        WebView webView = activity.findViewById(R.id.wvaty_wview);
        boolean splash = activity.findViewById(R.id.bg_view).getVisibility() == View.VISIBLE;
        System.out.println(activity.getClass().getSimpleName() + " loaded " + shadowOf(webView).getLastLoadedUrl()
                + ", splash " + (splash ? "shown" : "hidden"));
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 on success and 1 on any failure, so scripts can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
