/*
 * Robolectric test that calls the page's JavaScript bridge and checks which Adjust event packages
 * the SDK builds. A stub package handler is registered through AdjustFactory and records event
 * packages and whether the SDK asked it to send. Then the application is recreated, the launcher
 * activity is started, and three bridge calls are made. The assertions expect the recharge event
 * with revenue, the login event without revenue, no package for the unknown name, and sending
 * enabled once the activity has resumed.
 */
package product.t.sharkdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ResponseData;
import com.adjust.sdk.SessionParameters;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustEventsTest {

    @Test
    public void pageEventsReachAdjustWithTheirTokensAndRechargeRevenue() throws Exception {
        // A blocking queue because the SDK may add packages from its own thread; poll with a
        // timeout then waits for them.
        BlockingQueue<ActivityPackage> events = new LinkedBlockingQueue<>();
        AtomicBoolean sending = new AtomicBoolean();
        AdjustFactory.setPackageHandler(new IPackageHandler() { // sees the SDK's packages and sends none
            @Override public void init(IActivityHandler handler, Context context, boolean startsSending) { sending.set(startsSending); }
            @Override public void addPackage(ActivityPackage activityPackage) {
                // Only EVENT packages are kept, so session or other SDK packages never reach the
                // assertions below.
                if (activityPackage.getActivityKind() == ActivityKind.EVENT) {
                    events.add(activityPackage);
                }
            }
            @Override public void sendFirstPackage() { }
            @Override public void sendNextPackage(ResponseData responseData) { }
            @Override public void closeFirstPackage(ResponseData responseData, ActivityPackage activityPackage) { }
            @Override public void pauseSending() { sending.set(false); }
            @Override public void resumeSending() { sending.set(true); }
            @Override public void updatePackages(SessionParameters sessionParameters) { }
            @Override public void flush() { }
            @Override public String getBasePath() { return null; }
            @Override public String getGdprPath() { return null; }
            @Override public void teardown() { }
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // Robolectric grants none of the manifest's
        // Robolectric has already run onCreate before the test, so this second call reruns
        // Adjust.onCreate with the stub handler now registered.
        app.onCreate();
        WebView webView = Start.launch().get().findViewById(R.id.wvaty_wview);
        WvAty.JavascriptInterface bridge = (WvAty.JavascriptInterface) shadowOf(webView).getJavascriptInterface("AndroidWebView");

        // The value string becomes revenue for FIRST_RECHARGE (12.5 BRL). UNKNOWN_EVENT must yield
        // no package, and LOGIN with an empty value must yield an event without revenue.
        bridge.firebaseEvent("FIRST_RECHARGE", "12.5");
        bridge.firebaseEvent("UNKNOWN_EVENT", "3");
        bridge.firebaseEvent("LOGIN", "");

        // poll returns null after 20 seconds, which fails the test with a NullPointerException.
        // Packages are expected in call order: recharge first, then login.
        Map<String, String> recharge = events.poll(20, TimeUnit.SECONDS).getParameters();
        assertEquals("ADJUST_TOKEN_FIRST_RECHARGE", recharge.get("event_token"));
        assertEquals(12.5, Double.parseDouble(recharge.get("revenue")), 0);
        assertEquals("BRL", recharge.get("currency"));
        Map<String, String> login = events.poll(20, TimeUnit.SECONDS).getParameters();
        assertEquals("ADJUST_TOKEN_LOGIN", login.get("event_token"));
        assertFalse(login.containsKey("revenue"));
        // Confirms that UNKNOWN_EVENT added nothing.
        assertTrue(events.isEmpty());
        assertTrue("WvAty's onResume lets the SDK send", sending.get());
    }
}
