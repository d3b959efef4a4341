/*
 * Starts the native center with a key from OperatorVault, gets back a loopback origin and shows it
 * in a locked-down WebView that may only load that exact origin. On any failure the page gives way
 * to a status message and a retry button that recreates the activity. The center runs from
 * openCenter until onDestroy, and centerStarted limits stopCenter to a center that actually
 * started. The update bar is resumed, paused and closed from the matching lifecycle callbacks.
 */
package com.jalvara.center.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;

public final class MainActivity extends Activity {
    private LinearLayout root;
    private WebView web;
    private UpdateBar updates;
    private TextView status;
    private Button retry;
    /**
     * Written on the UI thread in openCenter and read by isLocalPage, which shouldInterceptRequest
     * calls off the UI thread.
     */
    private volatile int localPort;
    private boolean centerStarted;

    private native static String startCenter(String dataPath, byte[] operatorKey);
    private native static void stopCenter();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(245, 247, 251));
        // From API 30 the content is drawn edge to edge and padded by the system bar, cutout and
        // keyboard insets so nothing lies beneath them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }

        updates = new UpdateBar(this);
        root.addView(updates);
        status = new TextView(this);
        status.setText("正在启动 JalvaRa 控制中心…");
        status.setTextSize(18);
        status.setPadding(dp(20), dp(20), dp(20), dp(16));
        root.addView(status);
        retry = new Button(this);
        retry.setText("重新打开");
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(view -> recreate());
        root.addView(retry);
        setContentView(root);
        openCenter();
    }

    private void openCenter() {
        try {
            System.loadLibrary("bofilecenter");
            File dataDir = getNoBackupFilesDir();
            byte[] key = null;
            try {
                // A vault failure is only logged, and the center is then started with a null key.
                key = OperatorVault.open(dataDir);
            } catch (GeneralSecurityException | IOException | RuntimeException ignored) {
                Log.w("JalvaRaCenter", "Operator storage unavailable");
            }
            String origin;
            try {
                origin = startCenter(dataDir.getAbsolutePath(), key);
            } finally {
                // The key is zeroed whether startCenter returns or throws, so the Java copy does
                // not outlive startup.
                if (key != null) {
                    Arrays.fill(key, (byte) 0);
                }
            }
            if (origin == null) {
                showFailure("控制中心启动失败。");
                return;
            }
            // Set before the origin is validated, so onDestroy still stops a center whose origin
            // was rejected.
            centerStarted = true;
            Uri parsed = Uri.parse(origin);
            localPort = parsed.getPort();
            if (!isLocalPage(parsed)) {
                showFailure("控制中心启动失败。");
                return;
            }
            web = new WebView(this);
            // Page state stays out of the saved instance bundle, and the page can reach no files,
            // content URIs, pop-up windows, mixed content or HTTP cache.
            web.setSaveEnabled(false);
            web.setSaveFromParentEnabled(false);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            // Cookies for the center's own origin are kept, and third-party cookies are refused.
            cookies.setAcceptThirdPartyCookies(web, false);
            web.setWebViewClient(new CenterPage());
            // Height 0 with weight 1 lets the page fill whatever space the update bar and status
            // view leave.
            root.addView(web, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            status.setVisibility(View.GONE);
            web.loadUrl(origin);
        } catch (RuntimeException | LinkageError exception) {
            showFailure("无法打开控制中心。请确认系统 WebView 可用后重试。");
        }
    }

    private boolean isLocalPage(Uri uri) {
        int port = localPort;
        return port > 0 && "http".equals(uri.getScheme())
                && ("127.0.0.1:" + port).equals(uri.getEncodedAuthority());
    }

    private void showFailure(String message) {
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
        if (web != null) {
            web.setVisibility(View.GONE);
        }
    }

    private void closePage() {
        if (web == null) {
            return;
        }
        root.removeView(web);
        web.destroy();
        web = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.resume();
    }

    @Override
    protected void onPause() {
        updates.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updates.close();
        closePage();
        if (centerStarted) {
            stopCenter();
            centerStarted = false;
        }
        super.onDestroy();
    }

    /**
     * Converts dp to pixels, e.g. density 2.75 turns dp(20) into 55 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class CenterPage extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels navigation to any URL outside the local origin.
            return !isLocalPage(request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            // Null lets local requests load as usual, and every other request gets an empty 403
            // response instead of being fetched.
            return isLocalPage(request.getUrl()) ? null
                    : new WebResourceResponse(
                            "text/plain", "UTF-8", 403, "Forbidden",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures replace the page; failed subresources are ignored.
            if (request.isForMainFrame()) {
                showFailure("控制中心页面加载失败。");
            }
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                showFailure("控制中心页面加载失败。");
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView the app handled the renderer's death, which
            // requires the dead WebView to be destroyed, as closePage does here.
            closePage();
            showFailure("控制中心页面已停止，请重新打开。");
            return true;
        }
    }
}
