/*
 * Checks a remote JSON manifest for a newer Android build and shows the offer with a scannable QR
 * code. If the user accepts, it downloads the APK and opens the system installer only after the
 * size, SHA-256, package name, version and signature checks pass. JavaScript calls check(), and
 * handleOnResume schedules throttled automatic checks; both lead to checkForUpdate, which fetches
 * on the single worker thread and then shows dialogs on the UI thread. Accepting the offer runs
 * download(), which stores the verified file in pending and calls install(), possibly after a trip
 * to the unknown-sources settings screen. The flags busy, offerVisible and awaitingPermission keep
 * these flows from overlapping, and handleOnDestroy cancels tracked calls and stops the worker
 * through lifetime.
 */
package top.garlato.suixing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * One thread runs every manifest fetch and download in order, so two network jobs never run at
     * once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Redirects are disabled, so a 3xx reply is not isSuccessful() and the fetch fails instead of
     * following it. Reads may stall 30 s, and the whole APK call is capped at 10 minutes.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build();
    /**
     * Inherits the no-redirect and timeout settings but replaces the 10-minute cap with 30 s,
     * since the manifest is small.
     */
    private final OkHttpClient manifestHttp = http.newBuilder()
        .callTimeout(30, TimeUnit.SECONDS)
        .build();
    private final PluginLifetime lifetime = new PluginLifetime();
    /**
     * Every in-flight Call is added by request() and removed in a finally block, so
     * handleOnDestroy can cancel whatever is still running.
     */
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * True from the start of a check or download until its UI-thread completion. check() and
     * download() refuse to start while it is set.
     */
    private boolean busy = false;
    private boolean awaitingPermission = false;
    private boolean foreground = false;
    private boolean offerVisible = false;
    /**
     * Set only after a downloaded file has passed verify, and cleared when a new download starts
     * or one fails. install() does nothing while it is null.
     */
    private File pending;
    /**
     * The manifest behind pending. install() verifies against it again, because the file may sit
     * in the cache while the user is in settings.
     */
    private JSONObject offered;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Zero means no automatic attempt yet in this plugin instance.
     */
    private long lastAutomaticAttempt = 0;
    private final Runnable autoCheck = () -> {
        if (!lifetime.isActive() || !foreground || busy || offerVisible || awaitingPermission) return;
        long now = System.currentTimeMillis();
        // Only checks that reached the UI stage write this preference, so failed fetches do not
        // delay the next automatic attempt.
        long lastSuccess = getContext().getSharedPreferences("update-check", Context.MODE_PRIVATE).getLong("last-success", 0);
        // Automatic attempts are throttled to one every five minutes.
        if (
            UpdatePolicy.autoCheckDue(lastSuccess, now) &&
            (
                lastAutomaticAttempt <= 0 ||
                now < lastAutomaticAttempt ||
                now - lastAutomaticAttempt >= 5 * 60 * 1000
            )
        ) {
            lastAutomaticAttempt = now;
            checkForUpdate(true);
        }
    };

    /**
     * Hops to the UI thread and runs r through lifetime.publish, the same gate request() uses. It
     * also checks the activity again, since it may be finishing by the time the runnable runs.
     */
    private void ui(Runnable r) {
        if (!lifetime.isActive() || getActivity() == null) return;
        getActivity().runOnUiThread(() -> lifetime.publish(() -> {
            if (!getActivity().isFinishing() && !getActivity().isDestroyed()) r.run();
        }));
    }

    /**
     * Once handleOnDestroy has called shutdownNow, execute throws RejectedExecutionException,
     * which is ignored here. The task also checks lifetime again when it actually starts.
     */
    private void submit(Runnable r) {
        if (!lifetime.isActive()) return;
        try {
            worker.execute(() -> {
                if (lifetime.isActive()) r.run();
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private Call request(OkHttpClient client, Request r) throws InterruptedIOException {
        Call c = client.newCall(r);
        // If lifetime refuses to register the call, it is never executed. Throwing
        // InterruptedIOException sends callers into the same catch path as a cancelled transfer.
        if (!lifetime.publish(() -> calls.add(c))) throw new InterruptedIOException("Update view closed");
        return c;
    }

    private void message(String msg) {
        ui(() -> new AlertDialog.Builder(getActivity())
            .setTitle("随行AI 更新")
            .setMessage(msg)
            .setPositiveButton("知道了", null)
            .show());
    }

    private PackageInfo installed() throws Exception {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
    }

    private long code(PackageInfo info) {
        // On Android P and later the long version code, which includes the major part, is
        // compared. Older releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    @PluginMethod
    public void check(PluginCall call) {
        // Runs on the UI thread so reads of busy and offerVisible happen on the thread that writes
        // them. The JS promise resolves right away; the outcome is shown only as dialogs.
        ui(() -> {
            if (busy || offerVisible) {
                call.reject("正在检查或下载更新");
                return;
            }
            call.resolve();
            checkForUpdate(false);
        });
    }

    private void checkForUpdate(boolean automatic) {
        // The caller is on the UI thread, so busy is set before the worker task is queued. A
        // second check() arriving meanwhile is rejected.
        busy = true;
        submit(() -> {
            try {
                Request request = new Request.Builder()
                    .url("https://updates.example/updates/suixingai/android-latest.json")
                    .header("Cache-Control", "no-cache")
                    .build();
                JSONObject m;
                Call manifestCall = request(manifestHttp, request);
                try (Response r = manifestCall.execute()) {
                    if (!r.isSuccessful() || r.body() == null) throw new IOException();
                    try (InputStream input = r.body().byteStream()) {
                        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            manifest.write(buffer, 0, read);
                            // The size is tested after each write, so a body of up to 16,384 bytes
                            // is accepted and reading stops within one buffer past that.
                            if (manifest.size() > 16 * 1024) throw new IOException();
                        }
                        m = new JSONObject(manifest.toString("UTF-8"));
                    }
                } finally {
                    calls.remove(manifestCall);
                }
                if (!lifetime.isActive()) return;
                // A missing or wrongly typed field makes the JSONObject getters throw, and so does
                // any rejection inside validate. Either way the outer catch clears busy.
                UpdatePolicy.validate(
                    m.getInt("versionCode"),
                    m.getString("version"),
                    m.getString("url"),
                    m.getString("sha256"),
                    m.getLong("size")
                );
                PackageInfo current = installed();
                ui(() -> {
                    busy = false;
                    try {
                        // An automatic check whose result arrives after the app went to the
                        // background shows nothing. busy has already been cleared above.
                        if (getActivity().isFinishing() || getActivity().isDestroyed() || (automatic && !foreground)) return;
                        getContext().getSharedPreferences("update-check", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("last-success", System.currentTimeMillis())
                            .apply();
                        if (UpdatePolicy.newer(code(current), m.getInt("versionCode"))) {
                            offerVisible = true;
                            AlertDialog offer = new AlertDialog.Builder(getActivity())
                                .setTitle("发现新版本 " + m.getString("version"))
                                .setView(updateDetails(current, m, true))
                                .setNegativeButton("稍后", null)
                                .setPositiveButton("下载更新", (dialog, which) -> download(m))
                                .create();
                            // Both buttons dismiss the dialog, so this listener is the one place
                            // offerVisible is reset on the normal path.
                            offer.setOnDismissListener(dialog -> offerVisible = false);
                            offer.show();
                        } else if (!automatic) {
                            new AlertDialog.Builder(getActivity())
                                .setTitle("当前已是最新版本 " + current.versionName)
                                .setView(updateDetails(current, m, false))
                                .setPositiveButton("知道了", null)
                                .show();
                        }
                    } catch (Exception ignored) {
                        // Reached when building the dialog fails, for example if updateDetails
                        // throws, so a half-built offer does not block later checks.
                        offerVisible = false;
                        if (!automatic) message("更新信息无效，请稍后重试");
                    }
                });
            } catch (Exception ignored) {
                ui(() -> busy = false);
                if (!automatic) message("检查更新失败，请检查网络后重试");
            }
        });
    }

    private ScrollView updateDetails(PackageInfo current, JSONObject offer, boolean canDownload) throws Exception {
        // Converts 16 dp to pixels. At density 2.75 that is 44 px, used for the panel padding and
        // the spacing between rows.
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);

        TextView status = new TextView(getActivity());
        // Integer division truncates: 5,500,000 bytes / 1,048,576 shows "5 MB", and anything under
        // 1 MiB shows 0.
        status.setText("当前版本 " + current.versionName + "\n下载大小：" + (offer.getLong("size") / (1024 * 1024)) + " MB\n" + (
            canDownload ? "下载并验证后，将打开系统安装界面。" : "可扫码在其他设备下载当前公开版本。"
        ));
        panel.addView(status);

        TextView url = new TextView(getActivity());
        url.setText("扫码下载同一安装包\n" + offer.getString("url"));
        url.setTextIsSelectable(true);
        url.setPadding(0, pad, 0, 0);
        panel.addView(url);

        BitMatrix matrix = UpdateQr.encode(offer.getString("url"), 512);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y += 1) {
            for (int x = 0; x < matrix.getWidth(); x += 1) {
                // The pixel array is row-major, so with width 512 the module at x=3, y=2 lands at
                // index 2*512+3 = 1027.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        ImageView qr = new ImageView(getActivity());
        qr.setImageBitmap(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888));
        qr.setContentDescription("新版安装包下载二维码");
        // The bitmap is drawn into a 184 dp square, so the ImageView scales it to that size.
        int qrSize = (int) (184 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrParams.gravity = Gravity.CENTER_HORIZONTAL;
        qrParams.topMargin = pad;
        panel.addView(qr, qrParams);

        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(panel);
        return scroll;
    }

    private void download(JSONObject m) {
        // Called from the offer's button on the UI thread. The busy guard stops a second download
        // while one is running or a check is in flight.
        if (!lifetime.isActive() || busy) return;
        busy = true;
        offered = m;
        // Cleared so that a file from an earlier download cannot be installed against the new
        // manifest.
        pending = null;
        ProgressBar progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle("正在下载更新")
            .setView(progress)
            .setCancelable(false)
            .create();
        dialog.show();
        submit(() -> {
            File target = null;
            try {
                File dir = new File(getContext().getCacheDir(), "updates");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException();
                // A unique temporary name per attempt means a leftover file never collides with a
                // new download.
                target = File.createTempFile("update-", ".apk", dir);
                long expected = m.getLong("size");
                long done = 0;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                Request request = new Request.Builder().url(m.getString("url")).build();
                Call installerCall = request(http, request);
                try (Response r = installerCall.execute()) {
                    if (!r.isSuccessful() || r.body() == null) throw new IOException();
                    try (
                        InputStream input = r.body().byteStream();
                        FileOutputStream output = new FileOutputStream(target)
                    ) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        int last = -1;
                        while ((read = input.read(buffer)) != -1) {
                            done += read;
                            // Checked before writing or hashing, so a body longer than the
                            // manifest's size is rejected as soon as it overshoots. If the
                            // expected size is 0, any byte throws here before the division below.
                            if (done > expected) throw new IOException();
                            output.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            // For example, 3,276,800 of 6,553,600 bytes gives 50. A UI post
                            // happens only when the whole percent changes.
                            int percent = (int) (done * 100 / expected);
                            if (percent != last) {
                                last = percent;
                                ui(() -> progress.setProgress(percent));
                            }
                        }
                    }
                } finally {
                    calls.remove(installerCall);
                }
                // A download that finished while the plugin was being torn down goes to the catch,
                // which deletes the file.
                if (!lifetime.isActive()) throw new InterruptedIOException("Update view closed");

                StringBuilder checksum = new StringBuilder();
                // Builds a lowercase hex digest with two digits per byte. The string comparison
                // below is exact, so the manifest value must match in that form.
                for (byte b : digest.digest()) checksum.append(String.format("%02x", b & 0xff));
                if (done != expected || !checksum.toString().equals(m.getString("sha256"))) throw new IOException();
                verify(target, m);
                final File verified = target;
                // If lifetime will not accept the result, the verified file is deleted and no
                // install is attempted.
                if (!lifetime.publish(() -> pending = verified)) {
                    target.delete();
                    return;
                }
                ui(() -> {
                    dialog.dismiss();
                    busy = false;
                    install();
                });
            } catch (Exception ignored) {
                // Removes partial or rejected files so that only verified archives remain in the
                // cache directory.
                if (target != null) target.delete();
                ui(() -> {
                    pending = null;
                    dialog.dismiss();
                    busy = false;
                });
                message("下载或安装包校验失败，请重新检查更新。不会安装未通过校验的文件。");
            }
        });
    }

    // The archive must be the same package, the offered newer version, and signed like the installed app.
    private void verify(File file, JSONObject m) throws Exception {
        // PackageManager reads the archive's manifest and signatures from the file without
        // installing it. A file it cannot parse yields null, which the check below rejects.
        PackageManager pm = getContext().getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = installed();
        if (
            archive == null ||
            !current.packageName.equals(archive.packageName) ||
            code(archive) != m.getLong("versionCode") ||
            !UpdatePolicy.newer(code(current), code(archive)) ||
            archive.signatures == null ||
            current.signatures == null ||
            !Arrays.equals(current.signatures, archive.signatures)
        ) throw new IOException();
    }

    private void install() {
        // Can be reached from handleOnResume after a settings trip, so it returns quietly if
        // nothing verified is waiting.
        if (pending == null) return;
        try {
            verify(pending, offered);
            // Before Android O the permission query is skipped, and the installer intent is sent
            // directly.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !getContext().getPackageManager().canRequestPackageInstalls()
            ) {
                new AlertDialog.Builder(getActivity())
                    .setTitle("允许安装新版")
                    .setMessage("请在系统设置中允许随行AI安装应用，然后返回，继续安装已下载的新版。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("打开设置", (dialog, which) -> {
                        try {
                            // Set before leaving the app, so the next handleOnResume knows to
                            // re-check the permission and resume installing.
                            awaitingPermission = true;
                            getActivity().startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getContext().getPackageName())
                            ));
                        } catch (Exception ignored) {
                            awaitingPermission = false;
                            message("无法打开安装权限设置");
                        }
                    })
                    .show();
                return;
            }
            // FileProvider turns the cache file into a content URI for the installer. The
            // authority must match a provider declared with this package-based name.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                pending
            );
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            message("无法打开安装程序，请重新检查更新或从官网下载");
        }
    }

    @Override
    protected void handleOnResume() {
        if (!lifetime.isActive()) return;
        foreground = true;
        if (awaitingPermission) {
            awaitingPermission = false;
            // Installs only if permission was actually granted; otherwise it tells the user they
            // can retry from check.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                getContext().getPackageManager().canRequestPackageInstalls()
            ) install();
            else message("尚未允许安装，可再次点击检查更新重试");
        }
        // Removing first keeps repeated resumes from queueing more than one delayed autoCheck.
        main.removeCallbacks(autoCheck);
        main.postDelayed(autoCheck, 2000);
    }

    @Override
    protected void handleOnPause() {
        foreground = false;
        // Cancels a queued automatic check. autoCheck also tests foreground in case one is already
        // running.
        main.removeCallbacks(autoCheck);
    }

    @Override
    protected void handleOnDestroy() {
        foreground = false;
        main.removeCallbacks(autoCheck);
        // The teardown runs through lifetime. The worker is interrupted, every tracked call is
        // cancelled, and pooled connections and dispatcher executors are released for both
        // clients.
        lifetime.destroy(() -> {
            worker.shutdownNow();
            for (Call call : calls) call.cancel();
            calls.clear();
            http.dispatcher().cancelAll();
            manifestHttp.dispatcher().cancelAll();
            http.connectionPool().evictAll();
            manifestHttp.connectionPool().evictAll();
            http.dispatcher().executorService().shutdown();
            manifestHttp.dispatcher().executorService().shutdown();
        }).whenComplete((ignored, error) -> {
            // Only the exception's class name is logged, not its message.
            if (error != null) Log.w("SuixingUpdate", "cleanup failed: " + error.getClass().getSimpleName());
        });
    }
}
