package ir.dormezo.parde;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /**
     * Sends a GoBack key to the focused element of the page. Returns 'handled' when
     * the page consumed it, otherwise 'home' on the root path and 'page' elsewhere.
     */
    private static final String BACK_SCRIPT =
            "(function(){var t=document.activeElement||document.body;"
                    + "var e=new KeyboardEvent('keydown',{key:'GoBack',bubbles:true,cancelable:true});"
                    + "t.dispatchEvent(e);if(e.defaultPrevented)return 'handled';"
                    + "return location.pathname==='/'?'home':'page';})()";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a television, keep the screen on.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The service may be null, in which case the screen is left to its defaults.
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Exposes the download bridge to the page as window.AfraNative.
        AfraNative afraNative = new AfraNative(this);
        // Added after super.onCreate, which creates the bridge and its WebView.
        bridge.getWebView().addJavascriptInterface(afraNative, "AfraNative");

        // Recolour the system bars whenever a page starts or finishes loading,
        // and tell the download bridge which page it now serves.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // The bridge learns the new page before the bars are recoloured, and before any of
                // its scripts run.
                afraNative.pageStarted(view.getUrl());
                colourBars(view.getUrl());
            }

            @Override
            public void onPageLoaded(WebView view) {
                colourBars(view.getUrl());
            }
        });
    }

    /** Whether {@code url} is a page of the Afra site itself. */
    static boolean isSite(String url) {
        // Only the host is compared; the scheme is not looked at and other subdomains do not
        // match.
        return url != null && "online.afradl.ir".equals(Uri.parse(url).getHost());
    }

    /**
     * Pages on the site get the site background colour on the status and navigation
     * bars; everything else gets the splash background colour.
     */
    private void colourBars(String url) {
        @ColorRes int bars = isSite(url)
                ? R.color.site_background
                : R.color.splash_background;

        int colour = ContextCompat.getColor(this, bars);
        Window window = getWindow();
        window.setStatusBarColor(colour);
        window.setNavigationBarColor(colour);
    }

    /**
     * Captures the real Back key and lets the page decide what it does.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && bridge != null) {
            // Acts once per press, on release, and not when the system cancelled the key.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                WebView webView = bridge.getWebView();
                // The callback runs on the UI thread with the script's JSON-encoded result, for
                // example "\"page\"", hence contains rather than equals. A null result is treated
                // as handled.
                webView.evaluateJavascript(BACK_SCRIPT, result -> {
                    if (result == null || result.contains("handled")) {
                        // The page consumed the key itself.
                    } else if (result.contains("page") && webView.canGoBack()) {
                        // Step back inside the site.
                        webView.goBack();
                    } else {
                        // On the home page or with no history, send the app to the background.
                        moveTaskToBack(true);
                    }
                });
            }
            // Both the down and up events are consumed, so the default Back that finishes the
            // activity never runs.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
