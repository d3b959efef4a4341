/*
 * The start: stands in for the device's launcher. It runs the real MainActivity under Robolectric,
 * the host here, and prints what the screen shows once the update bar's first check is done.
 * -Dfeed=DIR serves that folder through the update server stand-in.
 */
package host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.jalvara.center.android.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class Launch {
  @Test
  public void start() throws Exception {
    String feed = System.getProperty("feed");
    try (UpdateServer server = feed == null ? null : new UpdateServer(Paths.get(feed))) {
      ActivityController<MainActivity> controller =
          Robolectric.buildActivity(MainActivity.class).setup();
      View window = controller.get().getWindow().getDecorView();
      settle(window);
      for (String line : screen(window)) System.out.println(line);
      controller.destroy();
    }
  }

  /**
   * Runs the main looper until no update task is left: the update bar disables its button while
   * one runs.
   */
  public static void settle(View window) throws InterruptedException {
    for (int tries = 0; tries < 600; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (views(window, Button.class).stream().allMatch(View::isEnabled)) return;
      Thread.sleep(50);
    }
    throw new AssertionError("The update task did not finish");
  }

  /** Each visible text and button label, then the URL the WebView loaded and the page it gives. */
  public static List<String> screen(View window) throws IOException {
    List<String> lines = new ArrayList<>();
    for (TextView text : views(window, TextView.class)) {
      if (text.isShown()) {
        lines.add((text instanceof Button ? "button: " : "text: ") + text.getText());
      }
    }
    for (WebView web : views(window, WebView.class)) {
      if (web.isShown()) {
        String url = shadowOf(web).getLastLoadedUrl();
        lines.add("web: " + url);
        lines.add("page: " + fetch(url));
      }
    }
    return lines;
  }

  public static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
    }
    return found;
  }

  /** Robolectric's WebView fetches nothing itself. */
  public static String fetch(String url) throws IOException {
    try (InputStream page = new URL(url).openStream()) {
      return new String(page.readAllBytes(), UTF_8);
    }
  }
}
