/*
 * Robolectric tests of the launcher activity WvAty. Each test starts a fresh activity through
 * Start.launch and then drives the WebView's shadow, its WebViewClient and its WebChromeClient
 * directly, without a page. The tests cover the first load and settings, splash timing, lifecycle
 * forwarding, the back key, URL routing, load errors, requests answered from assets, the file
 * chooser, page permissions and JavaScript alerts. press, intercept and assertAnswer hold the key
 * pairs, fake requests and byte comparisons that several tests share.
 */
package product.t.sharkdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WvAtyTest {
    /**
     * Rebuilt by start before every test, so no state carries from one test to the next.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        webView = activity.findViewById(R.id.wvaty_wview);
    }

    @Test
    public void startLoadsTheSiteWithItsSettingsAndHidesTheSplash() {
        assertTrue(activity instanceof WvAty);
        // MyApplication.onCreate has already copied the resource, and the activity loads that same
        // URL.
        assertEquals(activity.getString(R.string.site_url), MyApplication.siteUrl);
        assertEquals(MyApplication.siteUrl, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        // File access is on, but file URLs may not reach other files or other origins, and HTTP
        // content is blocked on HTTPS pages.
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        View splash = activity.findViewById(R.id.bg_view);
        // The splash is still visible right after setup and is gone once 1300 ms of main-looper
        // time has passed, so it is hidden by delayed work.
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void pauseAndResumeReachTheWebView() {
        // setup has already resumed the activity, so resume reached the WebView and pause has not
        // yet.
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertFalse(shadowOf(webView).wasOnPauseCalled());
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
    }

    @Test
    public void backKeyGoesBackInHistoryElseLeavesTheActivity() throws Exception {
        // With history present, back calls goBack once and the activity stays open.
        shadowOf(webView).setCanGoBack(true);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without history, the goBack count stays at 1 and the activity finishes instead.
        shadowOf(webView).setCanGoBack(false);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // exitToast is private, so reflection is used to give it a TextView before the next back
        // press shows it.
        Field exitToast = WvAty.class.getDeclaredField("exitToast");
        exitToast.setAccessible(true);
        ((Toast) exitToast.get(activity)).setView(new TextView(activity));
        // Keys other than back return false and show no toast.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(0, ShadowToast.shownToastCount());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Sends both halves of a key press, down then up, as a real press does.
     */
    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void webLinksOpenInsideTheWebViewAndLocalOnesAreLeftToIt() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // JavaScript is switched off first to show that following a web link turns it back on.
        webView.getSettings().setJavaScriptEnabled(false);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/page"));
        assertEquals("https://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Returning false leaves file and content URLs to the WebView; the last loaded URL stays
        // the https page.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/test.js"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "content://product.t.sharkdata/a"));
        assertEquals("https://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());

        // A tel: link is handled by starting an ACTION_VIEW intent with the same URI, and nothing
        // is loaded into the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:123"), dial.getData());
        assertEquals("https://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadErrorStopsLoadingAndBlanksThePage() {
        // A one-element array, so the anonymous subclass can record the call from inside a
        // lambda-like capture.
        boolean[] stopped = {false};
        WebView failing = new WebView(activity) {
            @Override
            public void stopLoading() {
                stopped[0] = true;
            }
        };
        // The error goes to a separate WebView so that stopLoading can be observed; the code is a
        // host lookup failure with an empty description.
        shadowOf(webView).getWebViewClient().onReceivedError(failing, WebViewClient.ERROR_HOST_LOOKUP, "", MyApplication.siteUrl);
        assertTrue(stopped[0]);
        // After stopping, the page body is replaced with a single space through a javascript: URL.
        assertEquals("javascript:document.body.innerHTML=\" \"", shadowOf(failing).getLastLoadedUrl());
    }

    @Test
    public void imageCacheAnswersListedImagesFromTheAssets() throws IOException {
        // The same png name under each of these seven folders is answered from the one asset under
        // files/.
        for (String folder : new String[]{"/images/m/", "/images/pc/", "/images/", "/assets/plinko/", "/assets/crash/", "/assets/limbo/", "/static/media/"}) {
            assertAnswer("image/png", "files/ring.a853d524771c1b54412b.png", intercept(folder + "ring.a853d524771c1b54412b.png"));
        }
        assertAnswer("image/jpeg", "files/crazyTime.00b1a2bab06774e7755a.jpeg", intercept("/static/media/crazyTime.00b1a2bab06774e7755a.jpeg"));
        assertAnswer("image/jpg", "files/game_icon_01.a28c484a858f33fb1c9f.jpg", intercept("/static/media/game_icon_01.a28c484a858f33fb1c9f.jpg"));
        // A request ending in .png is answered with a webp asset and a webp MIME type, so the
        // answer is chosen from a listed name, not from the extension.
        assertAnswer("image/webp", "files/limbo-rule-1.038732940d20ec808e11.webp", intercept("/assets/limbo/limbo-rule-1.038732940d20ec808e11.png"));
        // Unlisted images and non-image paths return null, which lets the WebView fetch them from
        // the network.
        assertNull(intercept("/images/m/unlisted.png"));
        assertNull(intercept("/static/media/unlisted.jpeg"));
        assertNull(intercept("/index.html"));
    }

    @Test
    public void androidEmScriptIsTheAssetsTestJsWithCorsHeaders() throws IOException {
        // The page's androidEM.js is replaced by the test.js asset, with CORS headers that allow
        // any origin and cache the preflight for 3600 seconds.
        WebResourceResponse response = intercept("/static/js/androidEM.js");
        assertAnswer("application/x-javascript", "test.js", response);
        Map<String, String> headers = response.getResponseHeaders();
        assertEquals("*", headers.get("Access-Control-Allow-Origin"));
        assertEquals("POST, GET, OPTIONS, DELETE, PUT", headers.get("Access-Control-Allow-Methods"));
        assertEquals("3600", headers.get("Access-Control-Max-Age"));
        assertEquals("Content-Type,Access-Token,Authorization", headers.get("Access-Control-Allow-Headers"));
    }

    private WebResourceResponse intercept(String path) {
        // The client is called directly with a minimal GET request for this local URL.
        // isForMainFrame is false, as for a subresource.
        Uri url = Uri.parse("http://127.0.0.1:8080" + path);
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    private void assertAnswer(String mimeType, String asset, WebResourceResponse response) throws IOException {
        assertEquals(mimeType, response.getMimeType());
        // Requires a non-null response. Both streams are closed, and the whole contents must match
        // byte for byte.
        try (InputStream expected = activity.getAssets().open(asset); InputStream data = response.getData()) {
            assertArrayEquals(expected.readAllBytes(), data.readAllBytes());
        }
    }

    @Test
    public void fileChooserHandsTheChosenFileOrNothingToThePage() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        ShadowActivity shadowActivity = shadowOf(activity);

        // received::add stands in for the page's ValueCallback. Returning true means the activity
        // owns the callback until a result arrives.
        assertTrue(chrome.onShowFileChooser(webView, received::add, null));
        // The activity starts a chooser that wraps an ACTION_GET_CONTENT intent offering images
        // and PDFs.
        Intent chooser = shadowActivity.getNextStartedActivityForResult().intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        List<String> types = Arrays.asList(content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(types.contains("image/*") && types.contains("application/pdf"));
        Uri file = Uri.parse("content://media/external/images/1");
        // A RESULT_OK result with data hands the page a one-element array holding that URI.
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received.get(0));

        // A cancelled pick still calls the callback, with null, so the page is not left waiting.
        chrome.onShowFileChooser(webView, received::add, null);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    @Test
    public void pagePermissionRequestsAreGrantedToTheSiteAlone() {
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        List<String[]> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // The page at siteUrl gets exactly the resources it asked for, and any other origin is
        // denied.
        for (String origin : new String[]{MyApplication.siteUrl, "https://other.test/"}) {
            shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return asked; }
                @Override public void grant(String[] resources) { granted.add(resources); }
                @Override public void deny() { denied.add(origin); }
            });
        }
        assertEquals(1, granted.size());
        assertArrayEquals(asked, granted.get(0));
        assertEquals(Arrays.asList("https://other.test/"), denied);
    }

    @Test
    public void alertShowsTheMessageAndOkConfirmsIt() {
        List<JsResult> completed = new ArrayList<>();
        // completed collects the JsResult once it is confirmed or cancelled.
        JsResult result = new JsResult(completed::add);
        // Returning true means the client shows its own dialog instead of the WebView's default.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, MyApplication.siteUrl, "Saldo baixo", result));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saldo baixo", shadowOf(dialog).getMessage());
        // Nothing is confirmed until the button is pressed.
        assertTrue(completed.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so that the result reaches completed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed.size());
        // getResult is true for a confirmed alert, which is what OK must produce.
        assertTrue(result.getResult());
    }
}
