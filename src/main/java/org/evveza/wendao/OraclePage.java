/*
 * Opens a full-screen dialog with a back button above a WebView that loads one fixed https page.
 * All of the work runs on the activity's UI thread. The WebView client returns true for any link
 * that is not https on that host, so the WebView does not load it. Dismissing the dialog in any
 * way stops and destroys the WebView.
 */
package org.evveza.wendao;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

public final class OraclePage {

    /**
     * Not instantiable; open is the only entry point.
     */
    private OraclePage() {
    }

    public static void open(Activity activity) {
        activity.runOnUiThread(() -> {
            // The task runs later on the UI thread, and by then the activity may be finishing. A
            // dialog cannot be shown on a finishing or destroyed activity.
            if (activity.isFinishing() || activity.isDestroyed()) return;

            Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.rgb(20, 20, 20));

            Button back = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            back.setText("‹  返回圣佛阁");
            back.setTextColor(Color.WHITE);
            back.setOnClickListener(v -> dialog.dismiss());
            layout.addView(back, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            WebView web = new WebView(activity);
            web.setBackgroundColor(Color.rgb(20, 20, 20));
            WebSettings settings = web.getSettings();
            // Scripts and DOM storage are enabled for the page, while access to local files and
            // content providers stays off.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Only https links on the oracle host stay inside the page
                    Uri uri = request.getUrl();
                    return !"https".equals(uri.getScheme()) || !"www.temple.example".equals(uri.getHost());
                }
            });
            // A height of 0 with weight 1 makes the WebView fill all the space below the button.
            layout.addView(web, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            dialog.setContentView(layout);
            // This runs for the back button and every other dismissal. The WebView is detached
            // from the layout before it is destroyed.
            dialog.setOnDismissListener(d -> {
                web.stopLoading();
                layout.removeView(web);
                web.destroy();
            });
            Window window = dialog.getWindow();
            if (window != null) {
                // The window resizes when the keyboard opens, so page inputs stay visible.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            dialog.show();
            // The load starts after the client is set, so redirects from this address pass through
            // the host check above.
            web.loadUrl("https://www.temple.example/wendao/");
        });
    }
}
