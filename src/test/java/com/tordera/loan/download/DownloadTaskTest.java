/*
 * Tests DownloadTask, the download row of the apply-records screen and the update screen by
 * routing every /apk/ request through a local HttpServer that relays it to the backend, throttles
 * the body and records each Range header. Before each test the JVM-wide default ProxySelector is
 * swapped so that only /apk/ paths reach this relay. After each test the selector is restored, the
 * gate opened and the relay shut down. Tests steer the relay through holding, sizeLate,
 * rangeIgnored and lastPieceDelay before starting a download. They then compare the finished file
 * byte for byte with the served APK, or check the row's labels and the started intents.
 */
package com.tordera.loan.download;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.api.CollectLoanApi;
import com.tordera.loan.download2.DownloadListAdapter;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.ui2.ApplyRecordActivity;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.ui2.UpdateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTaskTest extends AppTestCase {

    /**
     * The APK the backend serves, found under the directory named by the backend.apk.dir property
     * or its default; finished downloads are compared with its bytes.
     */
    private static final File SERVED_APK = new File(System.getProperty("backend.apk.dir", "target/stub-apk"), "lender.apk");

    /**
     * One entry per relayed request in arrival order, "none" when it had no Range header;
     * synchronized because relay threads add to it while the test reads it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Opened by one countDown and never closed again; it releases the body held at 700 bytes, and
     * directDownloads opens it too so no relay thread stays blocked after a test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Claimed by compareAndSet in relay by the first body to reach 700 bytes, so at most one
     * response per test is held; tests set it true up front to hold none.
     */
    private final AtomicBoolean holding = new AtomicBoolean();
    /**
     * A cached pool gives each relayed request its own thread, so a held or slow body never stalls
     * another download.
     */
    private final ExecutorService relays = Executors.newCachedThreadPool();
    private HttpServer proxy;
    /**
     * The volatile flags are set on the test thread and read on relay threads.
     */
    private volatile boolean sizeLate;
    private volatile boolean rangeIgnored;
    /**
     * Milliseconds to wait around the last piece of a body; the default equals the normal 100 ms
     * step.
     */
    private volatile int lastPieceDelay = 100;
    /**
     * Kept so directDownloads can put back the JVM-wide selector that every later test uses.
     */
    private ProxySelector systemSelector;

    @Before
    public void slowApkDownloads() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", this::relay);
        proxy.setExecutor(relays);
        proxy.start();
        systemSelector = ProxySelector.getDefault();
        // HttpURLConnection asks the default ProxySelector per request, so only URLs whose path
        // starts with /apk/ go through the relay; API calls and images stay direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().startsWith("/apk/")
                        ? new Proxy(Proxy.Type.HTTP, proxy.getAddress()) : Proxy.NO_PROXY);
            }

            // Nothing to do here; a failed relay connection surfaces to the app as a failed
            // request.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void directDownloads() {
        // Restored first so that later tests and their leftover requests download directly.
        ProxySelector.setDefault(systemSelector);
        // Releases a relay still held at 700 bytes; without it, that thread would wait forever.
        gate.countDown();
        proxy.stop(0);
        relays.shutdownNow();
    }

    /**
     * Runs the whole user path: an application for product 1, the apply-records screen, start,
     * pause, resume, the package report and the installer intent.
     */
    @Test
    public void downloadsWithProgressPausesResumesReportsThePackageAndStartsTheInstaller() {
        String phone = newPhone();
        signIn(phone);
        List<Object> applied = new ArrayList<>();
        // Submitting a collect for product 1 gives the signed-in user an apply record, so the
        // records list has a row to download.
        new CollectLoanApi().submitCollect("1", phone, applied::add);
        waitUntil("the application", () -> !applied.isEmpty());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the apply records button", () -> shown(main, R.id.rl_register));
        View register = main.findViewById(R.id.rl_register);
        long now = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart reach the view's touch handling as a tap.
        register.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        register.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ApplyRecordActivity records = follow(main, ApplyRecordActivity.class);
        settle(100);
        View row = ((ListView) records.findViewById(R.id.listView)).getChildAt(0);
        TextView button = row.findViewById(R.id.tv_download);
        TextView progress = row.findViewById(R.id.tv_size2);
        TextView speed = row.findViewById(R.id.tv_speed);
        // The row starts with its not-yet-downloaded label.
        assertEquals("下载", button.getText().toString());

        row.findViewById(R.id.v_click).performClick();
        // The relay writes 700 bytes and holds, so progress stops partway with a done size in B or
        // K over a total in K.
        waitUntil("the progress", () -> progress.getText().toString().matches("[\\d.]+[BK]/[\\d.]+K"));
        assertEquals("暂停", button.getText().toString());
        // Pausing is checked right after the click with no settle, so the labels must change
        // synchronously on the main thread.
        row.findViewById(R.id.v_click).performClick();
        assertEquals("继续", button.getText().toString());
        assertEquals("已暂停", speed.getText().toString());
        // Opening the gate lets the held relay return and break off that connection; the settle
        // gives the paused task time to see it end.
        gate.countDown();
        settle(500);
        // Taken after the pause so only the resumed download's package report is counted.
        int since = callCount();
        row.findViewById(R.id.v_click).performClick();
        waitUntil("the download", () -> "安装".equals(button.getText().toString()));
        waitUntil("the package name", () -> !callsOf("Api/andRoot", since).isEmpty());
        settle(300);

        // Exactly one report even though the download was paused once and resumed.
        assertEquals(1, callsOf("Api/andRoot", since).size());
        // Splitting on space and '&' gives the action followed by its key=value pairs.
        List<String> reported = Arrays.asList(callsOf("Api/andRoot", since).get(0).split("[ &]"));
        assertTrue(reported.contains("pid=1") && reported.contains("title=com.example.lender"));
        Intent installer = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer opens the file that the adapter names for product "1", so the adapter and
        // the finished download must agree on that path.
        assertEquals(DownloadListAdapter.getApkFilePath(records, "1"), installer.getData().getPath());
    }

    @Test
    public void aPausedDownloadResumesByRangeAndEndsEqualToTheServedApk() throws Exception {
        List<String> finished = new ArrayList<>();
        DownloadTask first = new DownloadTask(RuntimeEnvironment.getApplication(), "r1", apkUrl(), cacheFile("r1").getPath(), recordTo(finished), true);
        first.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // True once relay has written 700 bytes (pieces at offsets 0 through 600) and claimed the
        // hold.
        waitUntil("part of the apk sent", holding::get);
        first.stopTask();
        gate.countDown();
        // FINISHED means the first task's background work has returned after stopTask.
        waitUntil("the pause", () -> first.getStatus() == AsyncTask.Status.FINISHED);
        // Ranges recorded from here on belong to the resumed task only.
        int since = ranges.size();

        // The resumed task reuses id r1 and the same cache file, so it must pick up where the
        // first stopped.
        start("r1", finished, true);
        waitUntil("the download", () -> !finished.isEmpty());
        List<String> resumed = new ArrayList<>(ranges.subList(since, ranges.size()));
        // remove(Object) drops only the first "none", so a resume that makes more than one size
        // query fails the next assert.
        resumed.remove("none");
        assertEquals(1, resumed.size());
        // A start of at least 1 rules out a restart from byte 0.
        assertTrue(resumed.get(0), resumed.get(0).matches("bytes=[1-9]\\d*-\\d+"));
        assertArrayEquals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(new File(finished.get(0)).toPath()));
    }

    @Test
    public void endsEqualToTheServedApkWhenTheApkArrivesBeforeItsSize() throws Exception {
        // Size queries now wait a second before their headers while ranged bodies go out whole and
        // at once, so the body arrives before the size is known.
        sizeLate = true;
        List<String> finished = new ArrayList<>();
        start("r3", finished, true);
        waitUntil("the download", () -> !finished.isEmpty());
        assertArrayEquals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(new File(finished.get(0)).toPath()));
    }

    @Test
    public void theUpdateScreenInstallsWhenTheLastPieceComesAfterASpeedReport() {
        // Holding is claimed before any relay runs, so no body stops at 700 bytes and the update
        // download runs through.
        holding.set(true); // no body is held at 700 bytes
        // A 700 ms wait around the last piece lets at least one speed report fire before the
        // download ends.
        lastPieceDelay = 700;
        Intent intent = new Intent().putExtra("version_name", "1.1.0").putExtra("url", apkUrl());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        Button button = update.findViewById(R.id.update_enter);
        button.performClick();
        // The test waits for a started activity rather than a label, because the installer intent
        // marks the end.
        waitUntil("the installer", () -> shadowOf(update).peekNextStartedActivity() != null);
        assertEquals("开始安装", button.getText().toString());
        // The update screen saves to a file named Update.apk.
        assertTrue(shadowOf(update).getNextStartedActivity().getData().getPath().endsWith("/Update.apk"));
    }

    @Test
    public void refusesAFileOf1024BytesOrLess() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "r2.download");
        List<String> finished = new ArrayList<>();
        // The image comes straight from the backend, since its path is not under /apk/ and the
        // selector sends it direct.
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(), "r2",
                "http://127.0.0.1:" + backend.port() + "/img/small.png", file.getPath(), recordTo(finished), true);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // get waits up to 10 seconds for the task's result string.
        assertEquals("file size fail", task.get(10, TimeUnit.SECONDS));
        settle(300);
        // A refused file must never reach onFinished.
        assertTrue(finished.isEmpty());
        // No file with the .apk name appears beside the refused .download file.
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "r2.apk").exists());
    }

    @Test
    public void aResumeWhoseFileChangedSizeStartsOverAndEndsEqualToTheServedApk() throws Exception {
        // No hold, so the fresh download runs through.
        holding.set(true);
        List<String> finished = new ArrayList<>();
        // An empty cache file on disk no longer matches the saved record below.
        assertTrue(cacheFile("r4").createNewFile());
        DownloadDb.initDatabase(RuntimeEnvironment.getApplication());
        DownloadDb.insertThread("r4", apkUrl(), new DownloadThread(0, 0, 999, 0)); // paused when the file had 1000 bytes
        start("r4", finished, true);
        waitUntil("the download", () -> !finished.isEmpty());
        assertArrayEquals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(new File(finished.get(0)).toPath()));
    }

    @Test
    public void aResumeFromAServerThatIgnoresTheRangeEndsEqualToTheServedApk() throws Exception {
        holding.set(true);
        rangeIgnored = true;
        byte[] apk = Files.readAllBytes(SERVED_APK.toPath());
        List<String> finished = new ArrayList<>();
        // The file holds exactly the first 700 bytes of the APK, as the saved record expects.
        Files.write(cacheFile("r7").toPath(), Arrays.copyOf(apk, 700));
        DownloadDb.initDatabase(RuntimeEnvironment.getApplication());
        DownloadDb.insertThread("r7", apkUrl(), new DownloadThread(0, 700, apk.length - 1, 0)); // as a pause at 700 bytes leaves it
        // The relay now strips Range, so the backend returns the whole file; appending it after
        // the 700 bytes already on disk would not match the APK.
        start("r7", finished, true);
        waitUntil("the download", () -> !finished.isEmpty());
        assertArrayEquals(apk, Files.readAllBytes(new File(finished.get(0)).toPath()));
    }

    @Test
    public void aRowTakenByAnotherProductShowsNothingOfTheRunningDownload() {
        LoanProduct running = new LoanProduct();
        LoanProduct paused = new LoanProduct();
        running.setProductId("r5");
        paused.setProductId("r6");
        ApplyRecordActivity.registerList.addAll(Arrays.asList(running, paused));
        for (LoanProduct product : ApplyRecordActivity.registerList) {
            product.setApkUrl(apkUrl());
            // Both products share download state 4 and the same progress text, so any change on
            // the row can only come from the running task's updates.
            product.setDownloadState(4);
            product.setProgressText("1.00K/1.43K");
        }
        ApplyRecordActivity records = Robolectric.buildActivity(ApplyRecordActivity.class).setup().get();
        settle(100);
        ListView list = records.findViewById(R.id.listView);
        // Row 0 is bound to product r5, and the click starts its download.
        View row = list.getChildAt(0);
        row.findViewById(R.id.v_click).performClick();
        // Rebinds the same view to product r6 while r5 keeps downloading.
        list.getAdapter().getView(1, row, list); // scrolling hands the row to the paused product
        // Waits until r5's own progress text moves, proving its task is still sending updates.
        waitUntil("the progress", () -> !"1.00K/1.43K".equals(running.getProgressText()));
        // Stopped so its thread ends before the test's background work is waited out.
        running.getDownloadTask().stopTask();
        // The recycled row must still show r6's paused state and text, untouched by r5's updates.
        assertEquals("已暂停", ((TextView) row.findViewById(R.id.tv_speed)).getText().toString());
        assertEquals("1.00K/1.43K", ((TextView) row.findViewById(R.id.tv_size2)).getText().toString());
    }

    @Test
    public void eachTaskKeepsItsOwnNetworkRuleAndAWifiOnlyOneStartsWhenWifiComesUp() {
        // No hold, so both downloads can finish on their own.
        holding.set(true);
        List<String> anyNetwork = new ArrayList<>();
        List<String> wifiOnly = new ArrayList<>();
        start("n1", anyNetwork, true);
        start("n2", wifiOnly, false);
        // Before onWifi only the task allowed on any network finishes.
        waitUntil("the download on mobile data", () -> !anyNetwork.isEmpty());
        assertTrue(wifiOnly.isEmpty());
        onWifi();
        // The Wi-Fi-only task must still be waiting, not failed, since switching to Wi-Fi alone
        // lets it finish.
        waitUntil("the download on Wi-Fi", () -> !wifiOnly.isEmpty());
    }

    @Test
    public void twoWifiOnlyTasksStartedTogetherOnWifiBothStartAtOnce() {
        holding.set(true);
        // Wi-Fi is up before either task starts, so neither should wait for a network change.
        onWifi();
        List<String> finished = new ArrayList<>();
        start("w1", finished, false);
        start("w2", finished, false);
        waitUntil("both downloads", () -> finished.size() == 2);
        // each asks for the file before its size is known, as a task alone does
        assertEquals(2, Collections.frequency(ranges, "bytes=0-" + 100 * 1024 * 1024));
    }

    /**
     * executeOnExecutor on the shared pool lets several tasks run at once, unlike AsyncTask's
     * default serial execute.
     */
    private void start(String id, List<String> finished, boolean anyNetwork) {
        new DownloadTask(RuntimeEnvironment.getApplication(), id, apkUrl(), cacheFile(id).getPath(), recordTo(finished), anyNetwork)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static File cacheFile(String id) {
        // Each id gets its own id.download file in the app's cache directory.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), id + ".download");
    }

    private static void onWifi() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Sets the shadow's active network to a connected, available Wi-Fi network with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String apkUrl() {
        // The /apk/ path makes the selector send this URL through the relay.
        return "http://127.0.0.1:" + backend.port() + "/apk/" + SERVED_APK.getName();
    }

    /**
     * Ignores progress and records each finished file path; tests wait on the list becoming
     * non-empty.
     */
    private static ProgressListener recordTo(List<String> finished) {
        return new ProgressListener() {
            @Override
            public void onProgress(String progress, String speed, int percentage, int status, String total) {
            }

            @Override
            public void onFinished(String progress, String filePath) {
                finished.add(filePath);
            }
        };
    }

    /**
     * Relays the app's APK requests to the stand-in and records their Range headers. Bodies go
     * out 100 bytes every 100 ms, and the first body to reach 700 bytes stops there until the gate
     * opens, then breaks off; the last piece comes lastPieceDelay ms after the one before it. With
     * sizeLate, size queries (no Range) wait a second and bodies go out at once. With rangeIgnored,
     * the stand-in gets no Range header and sends the whole file.
     */
    private void relay(HttpExchange ex) throws IOException {
        // Record "none" for a missing header so size queries show up in ranges too.
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "none" : range);
        // The app sent an absolute URI to the HTTP proxy, so it opens as the backend URL; NO_PROXY
        // keeps this connection from being routed back into the relay.
        HttpURLConnection server = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
        // With rangeIgnored the header is dropped, so the backend sends the whole file.
        if (range != null && !rangeIgnored) server.setRequestProperty("Range", range);
        byte[] body;
        // The whole reply is buffered before anything goes out, so throttling only shapes what the
        // app receives.
        try (InputStream in = server.getInputStream()) {
            body = in.readAllBytes();
        }
        // Copied only when the backend sent them; the length comes from sendResponseHeaders below.
        for (String header : new String[]{"Content-Type", "Content-Range", "Content-Disposition", "Accept-Ranges"}) {
            if (server.getHeaderField(header) != null) ex.getResponseHeaders().set(header, server.getHeaderField(header));
        }
        // Under sizeLate the step is the whole body, so it goes out in one write.
        int step = sizeLate ? body.length : 100;
        try (OutputStream out = ex.getResponseBody()) {
            Thread.sleep(sizeLate && range == null ? 1000 : 0);
            // The declared length is the full body, so a held body that breaks off shows the app a
            // short read.
            ex.sendResponseHeaders(server.getResponseCode(), body.length);
            for (int sent = 0; sent < body.length; sent += step) {
                // compareAndSet runs only once sent reaches 700, after the pieces at 0 through
                // 600, and it succeeds once per test; returning skips the rest, and finally closes
                // the exchange.
                if (!sizeLate && sent >= 700 && holding.compareAndSet(false, true)) {
                    gate.await();
                    return;
                }
                out.write(body, sent, Math.min(step, body.length - sent));
                out.flush();
                // The last two pieces each wait lastPieceDelay; for a 1450-byte body the pieces at
                // 1300 and 1400 are both followed by that wait.
                Thread.sleep(sizeLate ? 0 : body.length - sent <= 2 * step ? lastPieceDelay : 100);
            }
        } catch (InterruptedException | IOException e) {
            // the app closed the connection
        } finally {
            // Closed whether the body ended, broke off or failed, so each exchange releases its
            // connection.
            ex.close();
        }
    }
}
