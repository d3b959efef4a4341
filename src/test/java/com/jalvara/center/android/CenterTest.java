/*
 * Robolectric tests for the page that MainActivity shows. Each test starts a fresh activity, waits
 * for its update check to settle, then takes the first WebView, its WebViewClient and the URL it
 * last loaded. Robolectric's WebView loads nothing, so the tests call the client's callbacks
 * directly with requests built by request() and read the screen through Launch. A main-frame
 * failure is expected to hide the page behind a message and a retry button that recreates the
 * activity.
 */
package com.jalvara.center.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import host.Launch;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CenterTest {
  private ActivityController<MainActivity> controller;
  private View window;
  private WebView web;
  private WebViewClient page;
  private String origin;

  @Before
  public void start() throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    window = controller.get().getWindow().getDecorView();
    // Without settling, the update bar's task may still be running, with its button disabled, when
    // the test reads the screen.
    Launch.settle(window);
    // Throws if the activity built no WebView; only the first one is used.
    web = Launch.views(window, WebView.class).get(0);
    page = shadowOf(web).getWebViewClient();
    origin = shadowOf(web).getLastLoadedUrl();
  }

  @After
  public void stop() {
    // showsTheCenterPageUntilDestroyed destroys the activity itself, so it is not destroyed a
    // second time here.
    if (!controller.get().isDestroyed()) controller.destroy();
  }

  @Test
  public void showsTheCenterPageUntilDestroyed() throws Exception {
    assertTrue(origin, origin.matches("http://127\\.0\\.0\\.1:[0-9]+/"));
    assertTrue(Launch.fetch(origin).contains("JalvaRa stand-in center"));
    controller.destroy();
    // Once the activity is destroyed the local server no longer answers, so opening the URL fails.
    assertThrows(IOException.class, () -> Launch.fetch(origin));
  }

  @Test
  public void keepsThePageOnItsOrigin() throws Exception {
    // true means the WebView must not navigate: a foreign host is refused, while a path under the
    // origin is allowed.
    assertTrue(page.shouldOverrideUrlLoading(web, request("https://example.com/", true)));
    assertFalse(page.shouldOverrideUrlLoading(web, request(origin + "settings", true)));
    // The same host on another port counts as a foreign origin and gets a 403 with an empty body.
    WebResourceResponse blocked =
        page.shouldInterceptRequest(web, request("http://127.0.0.1:1/", false));
    assertEquals(403, blocked.getStatusCode());
    assertEquals(-1, blocked.getData().read());
    assertNull(page.shouldInterceptRequest(web, request(origin + "app.js", false)));
  }

  @Test
  public void mainFrameErrorReplacesThePage() throws Exception {
    // A subresource failure leaves the page shown; only the main-frame request below swaps in the
    // failure screen. The error argument is null, so the client must not need it.
    page.onReceivedError(web, request(origin + "app.js", false), null);
    assertTrue(web.isShown());
    page.onReceivedError(web, request(origin, true), null);
    assertFailure("控制中心页面加载失败。");
  }

  @Test
  public void mainFrameHttpErrorReplacesThePage() throws Exception {
    page.onReceivedHttpError(web, request(origin + "app.js", false), null);
    assertTrue(web.isShown());
    page.onReceivedHttpError(web, request(origin, true), null);
    assertFailure("控制中心页面加载失败。");
  }

  @Test
  public void rendererCrashRemovesThePage() throws Exception {
    // Returning true tells the WebView the app handled the lost renderer, and the dead WebView
    // must then be gone from the window.
    assertTrue(page.onRenderProcessGone(web, null));
    assertTrue(Launch.views(window, WebView.class).isEmpty());
    assertFailure("控制中心页面已停止，请重新打开。");
  }

  @Test
  public void retryRecreatesTheActivity() throws Exception {
    MainActivity first = controller.get();
    page.onReceivedError(web, request(origin, true), null);
    for (Button button : Launch.views(window, Button.class)) {
      if ("重新打开".contentEquals(button.getText())) button.performClick();
    }
    // The recreation runs on the main looper, so it has to be idled before the controller reports
    // the new activity.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(first, controller.get());
    assertTrue(first.isDestroyed());
  }

  private void assertFailure(String message) throws IOException {
    List<String> screen = Launch.screen(window);
    assertTrue(screen.toString(), screen.contains("text: " + message));
    assertTrue(screen.contains("button: 重新打开"));
    assertFalse(web.isShown());
  }

  /**
   * A GET with no headers, gesture or redirect; only the URL and the main-frame flag vary between
   * tests.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override
      public Uri getUrl() {
        return Uri.parse(url);
      }

      @Override
      public boolean isForMainFrame() {
        return mainFrame;
      }

      @Override
      public boolean isRedirect() {
        return false;
      }

      @Override
      public boolean hasGesture() {
        return false;
      }

      @Override
      public String getMethod() {
        return "GET";
      }

      @Override
      public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
      }
    };
  }
}
