/*
 * Plays one YouTube video in a full-screen dialog by loading a small local HTML page whose only
 * content is a youtube-nocookie embed iframe. show checks the id and builds a toolbar above a
 * WebView. A WebChromeClient puts the player's fullscreen view into the same stage. When the
 * dialog is dismissed, the WebView is torn down. Each call creates its own dialog and WebView, and
 * nothing is kept between calls.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class CreatorYoutubePlayer {
    static void show(Activity activity, JSONObject item) {
        String id = item.optString("youtubeId");
        // The id must be exactly 11 letters, digits, _ or -; anything else returns without a
        // dialog, and the id can hold no quote or markup when spliced into the HTML below.
        if (!id.matches("[A-Za-z0-9_-]{11}")) return;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.BLACK);
        LinearLayout toolbar = new LinearLayout(activity);
        TextView title = NovaStyle.text(activity, item.optString("title") + " · YouTube", 18, NovaStyle.GOLD, true);
        title.setPadding(20, 12, 20, 12);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        Button back = new NovaStyle.AccentButton(activity);
        back.setText("Back to creators");
        NovaStyle.button(back, false, NovaStyle.reduced(activity));
        toolbar.addView(back);
        page.addView(toolbar);
        WebView web = new WebView(activity);
        web.setTag("nova-creator-youtube");
        web.setBackgroundColor(Color.BLACK);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Only the embed is loaded, so file and content URIs are refused and http content is
        // blocked on https pages.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Keep the top frame on the embed page; block navigation away from it.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load, so any top-level navigation is stopped;
                // navigations inside the iframe return false and go ahead.
                return request.isForMainFrame();
            }
        });
        FrameLayout stage = new FrameLayout(activity);
        stage.addView(web, new FrameLayout.LayoutParams(-1, -1));
        page.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        web.setWebChromeClient(new WebChromeClient() {
            View custom;
            CustomViewCallback callback;
            @Override public void onShowCustomView(View view, CustomViewCallback done) {
                // Only one fullscreen view is shown at a time; a second request is declined at
                // once through its own callback.
                if (custom != null) { done.onCustomViewHidden(); return; }
                custom = view;
                callback = done;
                web.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                // The fullscreen view takes the place of the WebView and toolbar inside the same
                // stage instead of opening a new window.
                stage.addView(view, new FrameLayout.LayoutParams(-1, -1));
            }
            @Override public void onHideCustomView() {
                if (custom == null) return;
                stage.removeView(custom);
                custom = null;
                web.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                // Calling the stored callback tells the page that it has left fullscreen.
                if (callback != null) callback.onCustomViewHidden();
                callback = null;
            }
        });
        TextView notice = NovaStyle.text(activity,
            "YouTube player · Publisher availability and controls apply. Press Back to return to NOVA.",
            12, NovaStyle.MUTED, false);
        page.addView(notice);
        dialog.setContentView(page);
        back.setOnClickListener(view -> dialog.dismiss());
        dialog.setOnDismissListener(done -> {
            // Loading stops and the page is blanked first, then the WebView is detached from the
            // stage, and only then destroyed.
            web.stopLoading();
            web.loadUrl("about:blank");
            stage.removeAllViews();
            web.destroy();
        });
        dialog.show();
        dialog.getWindow().setLayout(-1, -1);
        // The same origin, built from the package name, is used as the page's base URL and as the
        // embed's origin parameter, so the two agree.
        String origin = "https://" + activity.getPackageName();
        String html = "<!doctype html><html><head><meta name='viewport' "
            + "content='width=device-width,initial-scale=1'><meta name='referrer' "
            + "content='strict-origin-when-cross-origin'></head><body style='margin:0;background:black'>"
            + "<iframe title='YouTube player' style='border:0;position:fixed;inset:0;width:100%;height:100%' "
            + "src='https://www.youtube-nocookie.com/embed/" + id + "?autoplay=1&playsinline=1&rel=0"
            + "&origin=" + origin + "' allow='autoplay;encrypted-media;fullscreen;picture-in-picture' "
            + "allowfullscreen referrerpolicy='strict-origin-when-cross-origin'></iframe></body></html>";
        // Loaded with an https base URL instead of as bare data, so the host page has that origin
        // when the iframe checks its referrer and origin.
        web.loadDataWithBaseURL(origin + "/", html, "text/html", "UTF-8", null);
        web.requestFocus();
    }
}
