/*
 * Drives KrSplashActivity under Robolectric against a local HttpServer that serves a 40x30 PNG at
 * /ad.png and records the raw query of each request to /report. open builds the launching intent
 * from the server's base URL, so startAdServer must run before it; each test then checks the
 * views, the result code, the recorded reports or the queued downloads. Image loading and reports
 * run on background threads while the main looper stays paused, so waitUntil alternates sleeping
 * with idling the looper until its condition holds. stopAdServer stops the server and calls
 * Glide's non-public tearDown so Glide state from one test does not carry into the next.
 */
package renveren.cn.android.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.renveren.android.Apart.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The splash ad opened as the game opens it, against a local HTTP server standing in for the ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class KrSplashActivityTest {

    /**
     * Expected raw query for the show report: the ad id "ad 7" set in open arrives form-encoded as
     * "ad+7".
     */
    private static final String SHOW = "ad_id=ad+7&type=show";
    private static final String CLICK = "ad_id=ad+7&type=click";
    private HttpServer server;
    private String base;
    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startAdServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank image is enough, since Glide only has to decode some valid PNG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 makes the OS pick a free port; the chosen port is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad.png", exchange -> answer(exchange, png.toByteArray()));
        server.createContext("/report", exchange -> {
            // The raw query keeps its encoding, so entries compare directly with SHOW and CLICK.
            reports.add(exchange.getRequestURI().getRawQuery());
            answer(exchange, new byte[0]);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopAdServer() throws Exception {
        server.stop(0);
        // tearDown is not public, hence the reflective lookup and setAccessible before invoking it
        // as a static method.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    // the screen

    @Test
    public void opensWithSkipViewAndLoadsTheAdImageOverThePlaceholder() throws Exception {
        KrSplashActivity activity = open("/ad.png", "/game.apk").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip_view).getVisibility());
        final ImageView ad = adImage(activity);
        // Before the download finishes, the view shows the empty drawable as a placeholder,
        // checked by its resource id.
        assertEquals(R.drawable.empty, shadowOf(ad.getDrawable()).getCreatedFromResId());
        // Once loaded, the view holds a TransitionDrawable whose layer 1 is the decoded ad bitmap.
        waitUntil(() -> ad.getDrawable() instanceof TransitionDrawable);
        Drawable loaded = ((TransitionDrawable) ad.getDrawable()).getDrawable(1);
        assertTrue(loaded instanceof GlideBitmapDrawable);
    }

    @Test
    public void closesWhenTheImageCannotBeLoaded() throws Exception {
        // No context is registered for /missing.png, so the server answers 404 and the image load
        // fails.
        final KrSplashActivity activity = open("/missing.png", "/game.apk").get();
        waitUntil(activity::isFinishing);
        // Result code 2 is also what the skip and deferred-close tests expect.
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    @Test
    public void skipFinishesWithTheResultTheGameWaitsFor() throws Exception {
        KrSplashActivity activity = open("/ad.png", "/game.apk").get();
        activity.findViewById(R.id.skip_view).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals("splashFinish", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void backKeyIsSwallowed() throws Exception {
        KrSplashActivity activity = open("/ad.png", "/game.apk").get();
        // Both the down and the up event are sent, so neither half of the key press may close the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeAskedWhilePausedTakesEffectOnResume() throws Exception {
        ActivityController<KrSplashActivity> controller = open("/ad.png", "/game.apk");
        KrSplashActivity activity = controller.get();
        // A plain pause and resume must leave it open; only a close requested while paused is held
        // until resume.
        controller.pause().resume();
        assertFalse(activity.isFinishing());
        controller.pause();
        activity.findViewById(R.id.skip_view).performClick();
        assertFalse(activity.isFinishing());
        controller.resume();
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    // the reports and the download

    @Test
    public void reportsTheShowOnceTheImageHasLoaded() throws Exception {
        open("/ad.png", "/game.apk");
        // The show report is sent only after the image has loaded, so the test must wait for it.
        waitUntil(() -> !reports.isEmpty());
        assertEquals(Arrays.asList(SHOW), reports);
    }

    @Test
    public void tapReportsTheClickAndQueuesTheApkDownloadOnce() throws Exception {
        KrSplashActivity activity = open("/ad.png", "/game.apk").get();
        // Waiting for the show report first guarantees the click's report is second in the list.
        waitUntil(() -> !reports.isEmpty());
        adImage(activity).performClick();
        waitUntil(() -> reports.size() == 2);
        adImage(activity).performClick();
        // The fixed sleep gives a possible second click report time to arrive, so the equality
        // check shows the second tap sends nothing.
        Thread.sleep(300);
        assertEquals(Arrays.asList(SHOW, CLICK), reports);
        ShadowDownloadManager downloads = downloads(activity);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(base + "/game.apk", request.getUri().toString());
        // The file name keeps its space unencoded inside the Download directory.
        assertTrue(request.getDestination().getPath().endsWith("/Download/ad game.apk"));
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
    }

    @Test
    public void tapWithoutApkUrlNeitherReportsNorDownloads() throws Exception {
        // Without an APK URL, a tap must neither report a click nor queue a download.
        KrSplashActivity activity = open("/ad.png", null).get();
        waitUntil(() -> !reports.isEmpty());
        adImage(activity).performClick();
        Thread.sleep(300);
        assertEquals(Arrays.asList(SHOW), reports);
        assertEquals(0, downloads(activity).getRequestCount());
    }

    private ActivityController<KrSplashActivity> open(String imagePath, String apkPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KrSplashActivity.class);
        intent.putExtra("kr_img_url", base + imagePath);
        intent.putExtra("kr_report_url", base + "/report");
        intent.putExtra("kr_ad_id", "ad 7");
        // A null path stays null rather than becoming base + "null".
        intent.putExtra("kr_apk_url", apkPath == null ? null : base + apkPath);
        intent.putExtra("kr_apk_name", "ad game.apk");
        // setup drives the activity through create, start and resume, so it is on screen when
        // returned.
        return Robolectric.buildActivity(KrSplashActivity.class, intent).setup();
    }

    private static ImageView adImage(KrSplashActivity activity) {
        ViewGroup container = activity.findViewById(R.id.splash_container);
        // The ad image is taken as the first child of the splash container.
        return (ImageView) container.getChildAt(0);
    }

    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        // Length -1 tells HttpServer there is no body; 0 would instead start a chunked response.
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Runs the paused main looper while Glide and the reports work in the background. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of a 10 ms sleep plus 10 ms of looper time, about five seconds,
        // before the final assertion fails.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.call());
    }
}
