/*
 * Tests for OraclePage.open, which shows the oracle web page in a dialog. The dialog's layout
 * holds a back control at child 0 and a WebView at child 1. The tests check the starting URL, what
 * the back control tears down, which links the page's WebViewClient keeps in the view, and that no
 * dialog is shown for a finishing activity.
 */
package org.evveza.wendao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OraclePageTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ViewGroup openPage() {
        OraclePage.open(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content frame holds the layout handed to the dialog as its single child,
        // which the tests read by index.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void opensThePageAndBackClosesAndDestroysIt() {
        ViewGroup layout = openPage();
        WebView web = (WebView) layout.getChildAt(1);
        assertEquals("https://www.temple.example/wendao/", shadowOf(web).getLastLoadedUrl());

        // The back control must hide the dialog, destroy the WebView and detach it from its
        // parent.
        layout.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
    }

    @Test
    public void onlyHttpsLinksOnTheOracleHostStay() {
        WebView web = (WebView) openPage().getChildAt(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // shouldOverrideUrlLoading returns false only for https URLs on the oracle host; plain
        // http on that host and https on any other host return true.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.temple.example/wendao/q")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://www.temple.example/wendao/q")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/wendao/q")));
    }

    @Test
    public void finishingActivityGetsNoDialog() {
        // OraclePage.open is called on an activity that is already finishing, and no dialog may
        // appear.
        activity.finish();
        OraclePage.open(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * A minimal main-frame GET request with a user gesture; the tests change only its URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
