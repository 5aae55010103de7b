package com.belrarel.downloader.vvdownloader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Activities.HistoryActivity;
import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;
import com.belrarel.downloader.vvdownloader.Fragments.CompletedFragment;
import com.belrarel.downloader.vvdownloader.Services.DownloadIntentService;
import com.belrarel.downloader.vvdownloader.Services.Downloader_service;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Resets the app's static state between tests (Robolectric keeps the classes loaded), launches
 * MainActivity and serves files from a loopback HTTP server.
 */
public abstract class AppTest {
    protected Application app;
    private HttpServer server;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.webViewArrayList = null;
        MainActivity.ACTIVE_WEB_VIEW_NUMBER = 0;
        BrowseFragment.currentwebView = null;
        BrowseFragment.URL_TO_DOWNLOAD = null;
        BrowseFragment.HOME_PAGE = "https://www.google.com";
        BrowseFragment.DOWNLOAD_LIMIT = 1;
        for (java.util.List<?> list : Arrays.asList(Downloader_service.downloading_file_url, Downloader_service.downloading_file_id,
                Downloader_service.downloading_file_name, Downloader_service.downloading_file_total_size,
                Downloader_service.downloading_file_progress, Downloader_service.downloading_file_status,
                Downloader_service.did_user_paused, DownloadIntentService.downloadFileDataArrayList,
                HistoryActivity.selectedItemArrayList, CompletedFragment.selectedItemArrayList)) {
            list.clear();
        }
        Downloader_service.total_number_of_downloads = 0;
        Downloader_service.no_of_running_downloads = 0;
        HistoryActivity.isInActionMode = false;
        CompletedFragment.isInActionMode = false;
        // The tips screen is asked for until it has been seen; only its own tests clear this.
        app.getSharedPreferences("ITSpurtPref", 0).edit().putBoolean(app.getString(R.string.tips_seen_key), true).commit();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    protected MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Runs what is due on the main looper, letting 300 ms pass for screen animations. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    /** Picks an item of the activity's options menu, as a tap on it does. */
    protected static void choose(Activity activity, int menuItemId) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(menuItemId));
        idle();
    }

    /** Lays the list out on a tall screen, so that every row has a view holder. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 3000);
        return list;
    }

    /** The action mode that the screen started for its selection. */
    protected static ActionMode actionMode(Object screen) throws ReflectiveOperationException {
        Field field = screen.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(screen);
    }

    protected static EditText addressBar(MainActivity activity) {
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.et_url_to_load);
    }

    /** Whether a TextView below the view shows the text. */
    protected static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Serves the body at any path of 127.0.0.1, honouring "Range: bytes=N-" when ranges is true,
     * and writing it in 4 KiB pieces with the given pause between them. Returns the base URL.
     */
    protected String serve(byte[] body, boolean ranges, int pauseMs) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = ranges && range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < body.length && !head; at += 4096) {
                    out.write(body, at, Math.min(4096, body.length - at));
                    out.flush();
                    Thread.sleep(pauseMs);
                }
            } catch (IOException | InterruptedException stopped) {
                // the client went away (a pause or a cancel)
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected static byte[] bytes(int length) {
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) {
            body[i] = (byte) (i * 31 + i / 251);
        }
        return body;
    }
}
