/*
 * Shows a status line and one action button that take the user through checking for an app update,
 * downloading it, verifying it and opening the system installer. Every slow step goes through
 * run(), which runs it on a single background thread and hands the result back to the UI thread
 * through finish(), and finish() drops the result once close() has been called. The host calls
 * resume() and pause() to follow the activity's foreground state, and close() when the bar is
 * discarded. resume() starts the hourly checks and picks up an install after the user returns from
 * the install-permission settings screen.
 */
package com.jalvara.center.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class UpdateBar extends LinearLayout {
  private static final long CHECK_INTERVAL = TimeUnit.HOURS.toMillis(1);

  private final Activity activity;
  private final AppUpdater updater;
  /**
   * With a single thread, queued tasks run one at a time in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final TextView message;
  private final Button action;
  /**
   * Holds the latest result of a check or download, or null when no update was found; the failure
   * path in check() reads it so a finished download stays installable.
   */
  private AppUpdater.Release release;
  private boolean resumed;
  private boolean closed;
  /**
   * Set when a task is queued and cleared on the UI thread; resume() reads it so that it does not
   * start a second check while one is running.
   */
  private boolean busy;
  /**
   * Set while the user is on the settings screen, so the next resume() retries install() instead
   * of checking.
   */
  private boolean awaitingPermission;
  /**
   * Starts at 0, so the first resume() checks at once.
   */
  private long nextCheckAt;

  UpdateBar(Activity activity) {
    super(activity);
    this.activity = activity;
    this.updater = new AppUpdater(activity);
    setGravity(Gravity.CENTER_VERTICAL);
    setBackgroundColor(Color.rgb(240, 245, 252));
    // Converts 12dp to pixels; at a density of 2.75 this is round(33.0) = 33 px.
    int padding = Math.round(12 * getResources().getDisplayMetrics().density);
    setPadding(padding, 0, padding, 0);
    message = new TextView(activity);
    message.setTextColor(Color.rgb(35, 53, 80));
    message.setTextSize(13);
    // Zero width with weight 1 lets the message take all the remaining width, while the button
    // keeps its own size.
    addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    action = new Button(activity, null, android.R.attr.borderlessButtonStyle);
    action.setTextColor(Color.rgb(26, 83, 174));
    addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // The initial state only offers a manual check.
    show("应用更新", "检查更新", this::check);
  }

  void resume() {
    resumed = true;
    if (awaitingPermission) {
      awaitingPermission = false;
      if (activity.getPackageManager().canRequestPackageInstalls()) install();
      else showReady("请允许控制中心安装更新");
    } else if (SystemClock.elapsedRealtime() >= nextCheckAt && !busy) check();
  }

  void pause() {
    resumed = false;
  }

  void close() {
    closed = true;
    worker.shutdownNow();
  }

  private void check() {
    // The next check is scheduled before this one runs, so a failed check also waits a full
    // interval.
    nextCheckAt = SystemClock.elapsedRealtime() + CHECK_INTERVAL;
    show("正在检查更新…", "检查更新", null);
    run(updater::check, update -> {
      release = update;
      if (update == null) show("已是最新版本", "检查更新", this::check);
      else if (update.ready) showReady("更新已下载");
      else showAvailable("新版本 " + update.spec.version);
    }, () -> {
      // If a download is already finished, a failed re-check keeps the install option instead of
      // showing an error.
      if (release != null && release.ready) showReady("更新已下载");
      else show("检查更新失败", "重试", this::check);
    });
  }

  private void showAvailable(String label) {
    show(label, "下载并安装", this::download);
  }

  private void showReady(String label) {
    show(label, "安装更新", this::install);
  }

  private void download() {
    // Takes a snapshot so that reassigning release later does not affect this download.
    AppUpdater.Release target = release;
    show("正在下载更新… 0%", "下载中", null);
    run(() -> {
      int[] lastPercent = {0};
      return updater.download(target, bytes -> {
        // Gives progress in 5% steps: bytes*20/total lies between 0 and 20, so 45 MB of 100 MB
        // gives 9, shown as 45%. Only increases are posted, which caps UI updates at about twenty.
        int percent = (int) (bytes * 20 / target.spec.bytes);
        if (percent <= lastPercent[0]) return;
        lastPercent[0] = percent;
        activity.runOnUiThread(() -> {
          if (!closed) message.setText("正在下载更新… " + (percent * 5) + "%");
        });
      });
    }, ready -> {
      release = ready;
      showReady("更新已下载");
      // Installs automatically only while the activity is in the foreground; otherwise the install
      // button waits.
      if (resumed) install();
    }, () -> showAvailable("下载或校验失败，请重试"));
  }

  private void install() {
    // Without permission, opens this package's unknown-sources settings page and sets the flag so
    // that resume() can continue the install.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      try {
        showReady("请允许控制中心安装更新");
        awaitingPermission = true;
        activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", activity.getPackageName(), null)));
      } catch (RuntimeException ex) {
        // No activity could handle the settings intent, so nothing is pending.
        awaitingPermission = false;
        showReady("无法打开系统安装设置");
      }
      return;
    }
    AppUpdater.Release target = release;
    show("正在校验安装包…", "校验中", null);
    // Re-verifies the file before it is handed over; a failure offers a fresh download.
    run(() -> updater.verifyForInstall(target), uri -> {
      showReady("更新已下载");
      if (resumed) openInstaller(uri);
    }, () -> showAvailable("安装包已失效，请重新下载"));
  }

  private void openInstaller(Uri apk) {
    Intent install = new Intent(Intent.ACTION_VIEW);
    install.setDataAndType(apk, UpdateProvider.APK_MIME);
    // The ClipData and the read-grant flag let the installer read the content URI.
    install.setClipData(ClipData.newRawUri("JalvaRa 控制中心更新", apk));
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(install);
    } catch (RuntimeException ex) {
      showReady("无法打开系统安装界面");
    }
  }

  private void show(String label, String button, Runnable listener) {
    message.setText(label);
    action.setText(button);
    action.setEnabled(listener != null);
    // A null listener disables the button and removes its handler; the in-progress states use
    // this.
    action.setOnClickListener(listener == null ? null : view -> listener.run());
  }

  /**
   * Any exception from the task is logged and routed to failure; both outcomes reach the UI thread
   * through finish().
   */
  private <T> void run(Callable<T> task, Consumer<T> success, Runnable failure) {
    busy = true;
    worker.execute(() -> {
      try {
        T result = task.call();
        finish(() -> success.accept(result));
      } catch (Exception ex) {
        Log.w("JalvaRaCenter", "Application update failed", ex);
        finish(failure);
      }
    });
  }

  private void finish(Runnable update) {
    activity.runOnUiThread(() -> {
      // After close(), results are discarded and busy is left unchanged.
      if (closed) return;
      busy = false;
      update.run();
    });
  }
}
