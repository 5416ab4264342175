package com.quabevan.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Site pages that have no native screen (login, activation, TV link, the site player) in a WebView.
 * A link with a native screen opens that screen and this one closes.
 */
public class MainActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Fonts.installGlobal(this);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        web = new WebView(this);
        web.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        web.setBackgroundColor(Ui.BG);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // The WebView's cookies are the ones native requests send (Net, Api), so a sign-in here
        // is the app's session.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                if (!Cards.openNative(MainActivity.this, r.getUrl().toString())) return false;
                finish();
                return true;
            }
        });
        setContentView(web);
        // The caller already tried openNative on this URL (from_native), so it loads as is.
        Uri data = getIntent().getData();
        web.loadUrl(data != null ? data.toString() : Api.url(""));
    }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else finish();
    }

    @Override protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
