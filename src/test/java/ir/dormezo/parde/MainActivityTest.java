/*
 * Robolectric tests of MainActivity: the start-up load of the site with its AfraNative bridge, the
 * bar colours that follow the current page, the Back key and the television screen flag. Back is
 * not handled in Java alone; on key up a script naming 'GoBack' is sent to the page, and its
 * answer picks one of three outcomes: step back in WebView history, do nothing, or move the task
 * to the back. The start() helper is shared with AfraNativeTest so both suites get the same set-up
 * activity.
 */
package ir.dormezo.parde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does, on a device that has a WebView. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // This package is registered as the installed WebView provider before the activity is
        // built.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start and resume, so the WebView and its bridge exist when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startLoadsTheSiteWithAfraNative() {
        WebView webView = start().getBridge().getWebView();

        // The URL is expected without a trailing slash.
        assertEquals("https://online.afradl.ir", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("AfraNative") instanceof AfraNative);
    }

    @Test
    public void barsTakeTheSiteColourOnlyOnTheSite() {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageStarted(webView, "https://online.afradl.ir", null);
        assertBars(activity, R.color.site_background);

        webView.loadUrl("https://localhost/");
        client.onPageStarted(webView, "https://localhost/", null);
        // On a page outside the site, both bars fall back to the splash colour.
        assertBars(activity, R.color.splash_background);
    }

    private static void assertBars(MainActivity activity, int colour) {
        int expected = ContextCompat.getColor(activity, colour);
        assertEquals(expected, activity.getWindow().getStatusBarColor());
        assertEquals(expected, activity.getWindow().getNavigationBarColor());
    }

    /** Presses Back and has the page give {@code answer} to the script it was sent. */
    private static MainActivity back(boolean history, String answer) {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        webView.setCanGoBack(history);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Key down alone must send no script; the page is asked only on key up.
        assertNull(webView.getLastEvaluatedJavascript());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(webView.getLastEvaluatedJavascript().contains("'GoBack'"));
        // The answer is given as evaluateJavascript delivers it, a JSON value, so strings arrive
        // quoted.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return activity;
    }

    private static int goneBack(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getGoBackInvocations();
    }

    @Test
    public void backStepsBackInsideTheSite() {
        // An answer of "page" with history gives exactly one goBack and keeps the task in front.
        MainActivity activity = back(true, "\"page\"");

        assertEquals(1, goneBack(activity));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backFollowsThePageAnswer() {
        // Both "handled" and a null answer leave history and task untouched.
        for (String consumed : new String[] {"\"handled\"", null}) {
            MainActivity activity = back(true, consumed);
            assertEquals(0, goneBack(activity));
            assertFalse(shadowOf(activity).isTaskMovedToBack());
        }

        // Without history, "page" moves the task to the back instead.
        MainActivity noHistory = back(false, "\"page\"");
        assertEquals(0, goneBack(noHistory));
        assertTrue(shadowOf(noHistory).isTaskMovedToBack());

        // "home" moves the task to the back even when history exists.
        MainActivity home = back(true, "\"home\"");
        assertEquals(0, goneBack(home));
        assertTrue(shadowOf(home).isTaskMovedToBack());
    }

    @Test
    public void cancelledBackAndOtherKeysSendNothingToThePage() {
        MainActivity activity = start();
        KeyEvent cancelled = KeyEvent.changeFlags(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_CANCELED);

        // A cancelled Back key up is still consumed, yet no script is sent.
        assertTrue(activity.dispatchKeyEvent(cancelled));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertNull(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void televisionKeepsTheScreenOn() {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The flag is expected clear in the default UI mode; a new activity started after the
        // switch to television mode must have it set.
        assertEquals(0, start().getWindow().getAttributes().flags & keepOn);

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertNotEquals(0, start().getWindow().getAttributes().flags & keepOn);
    }
}
