/*
 * Robolectric test for the queued download service and the progress screen, joined by
 * "DownloadProgress" broadcasts. A local server serves a known body, the service is started with
 * its URL, and a receiver records the result codes the service sends. The assertions check the
 * shared download list, the saved bytes and what the progress fragment shows at each step.
 */
package com.belrarel.downloader.vvdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Fragments.DownloadProgressFragment;
import com.belrarel.downloader.vvdownloader.Services.DownloadIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadIntentServiceTest extends AppTest {

    private long progressReceivers() {
        // Counts the receivers registered for "DownloadProgress"; the progress fragment registers
        // one for its view.
        return shadowOf(app).getRegisteredReceivers().stream().filter(receiver -> receiver.getIntentFilter().hasAction("DownloadProgress")).count();
    }

    @Test
    public void theServiceQueuesDownloadsAndReportsEachStepToTheProgressScreen() throws Exception {
        byte[] body = bytes(100_000);
        String url = serve(body, false, 5) + "/files/report.mp4";
        MainActivity activity = launch();
        DownloadProgressFragment fragment = new DownloadProgressFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        // A view made again, as after a detach, replaces the receiver of the view before it.
        long receivers = progressReceivers();
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // An unchanged count shows that the receiver of the old view was dropped when the new view
        // registered its own.
        assertEquals(receivers, progressReceivers());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view_container).getVisibility());
        List<Integer> codes = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = intent.getIntExtra("result_CODE", -1);
                // Collapses repeats, so each run of the same code is recorded once, in order.
                if (codes.isEmpty() || codes.get(codes.size() - 1) != code) {
                    codes.add(code);
                }
            }
        }, new IntentFilter("DownloadProgress"));

        // Builds the service directly and delivers one start command carrying the URL under
        // "download url".
        Robolectric.buildService(DownloadIntentService.class,
                new Intent(app, DownloadIntentService.class).putExtra("download url", url)).create().startCommand(0, 1);
        // Two distinct codes mean the download has been queued and is showing, so the first entry
        // of the shared list can be read.
        waitUntil(() -> codes.size() >= 2);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view_container).getVisibility());
        assertEquals("report.mp4", DownloadIntentService.downloadFileDataArrayList.get(0).getFilename());
        // The 100,000-byte body, about a tenth of a megabyte, is shown as "00.10 MB".
        assertEquals("00.10 MB", DownloadIntentService.downloadFileDataArrayList.get(0).getFileSize());

        waitUntil(() -> codes.size() >= 6);
        // The full sequence of distinct codes, from queueing through completion.
        assertEquals("[3, 1, 0, 2, 3, 2]", codes.toString());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DOWNLOADER/report.mp4");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        assertTrue(DownloadIntentService.downloadFileDataArrayList.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view_container).getVisibility());
        // When the download ends, the status text reads as asserted and the item row is hidden.
        assertEquals("Downlaod Complte", ((TextView) activity.findViewById(R.id.tv_download_file_reamining_time)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_download_item).getVisibility());
    }
}
