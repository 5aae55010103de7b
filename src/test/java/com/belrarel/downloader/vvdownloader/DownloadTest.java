/*
 * Robolectric tests for downloading a video found in the browser page through Downloader_service,
 * and for the progress list fed by the service's static lists. Tests trigger the browser's
 * resource and download callbacks, answer the name dialog, start the service directly, and drive
 * the pause, play and close buttons on rows built by the progress adapter. A local server provides
 * the bytes. The service's static counters and lists are polled with waitUntil, because the
 * transfer runs off the test thread. The assertions cover the saved file, the .temp part file, the
 * toasts and whether the service stopped itself.
 */
package com.belrarel.downloader.vvdownloader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;
import com.belrarel.downloader.vvdownloader.Fragments.ProgressFragment;
import com.belrarel.downloader.vvdownloader.Services.Downloader_service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {

    private static File downloaded(String name) {
        // Downloads are saved under Downloads/DOWNLOADER by their final name, and the partial file
        // has ".temp" appended.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DOWNLOADER/" + name);
    }

    /** Finds a video in the page, taps the download button and answers the name dialog. */
    private static void downloadFromPage(MainActivity activity, String videoUrl, String typedName) {
        // Feeds a loaded resource URL to the browser tab's WebViewClient, as if the page had
        // requested it; a video URL makes the download button appear.
        shadowOf(BrowseFragment.currentwebView).getWebViewClient().onLoadResource(BrowseFragment.currentwebView, videoUrl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_btn).getVisibility());
        activity.findViewById(R.id.download_btn_arrow).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With a null typedName, the name suggested in the dialog is left as it is.
        if (typedName != null) {
            ((EditText) shadowOf(dialog).getView()).setText(typedName);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Write permission is granted first, so starting a download needs no permission request.
     */
    private MainActivity launchOnProgress() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_progress);
        idle();
        return activity;
    }

    private Downloader_service startService(String url, String videoName) {
        // Starts the service with the URL under "key" and the name under "videoName", then returns
        // the service instance so the test can deliver more commands.
        return Robolectric.buildService(Downloader_service.class,
                new Intent(app, Downloader_service.class).putExtra("key", url).putExtra("videoName", videoName)).create().startCommand(0, 1).get();
    }

    /** The Progress row at the position, as the list shows it. */
    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.progress_ly_listview);
        // Builds the row fresh with no recycled view, so it reflects the service's lists as they
        // are now.
        return ProgressFragment.adapter_downloader_service.getView(position, null, list);
    }

    @Test
    public void aVideoInThePageStartsTheDownloaderUnderTheTypedNameAndShowsProgress() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        // Port 9 is only part of the URL here; no connection is made in this test.
        String video = "http://127.0.0.1:9/media/my.clip.mp4?x=1";
        shadowOf(BrowseFragment.currentwebView).getWebViewClient().onLoadResource(BrowseFragment.currentwebView, video);
        activity.findViewById(R.id.download_btn_arrow).performClick();
        // The suggested name is the last path segment without its extension or query:
        // "my.clip.mp4?x=1" becomes "my.clip".
        assertEquals("my.clip", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

        downloadFromPage(activity, video, "my.clip");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Downloader_service.class.getName(), service.getComponent().getClassName());
        assertEquals(video, service.getStringExtra("key"));
        // The dot in the typed name is replaced by a dash before it reaches the service.
        assertEquals("my-clip", service.getStringExtra("videoName"));
        // Starting a download also switches to the progress screen and selects its tab.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProgressFragment);
        assertEquals(R.id.nav_progress, activity.bottomNavigationView.getSelectedItemId());
    }

    @Test
    public void downloadButtonRulesForOtherResourcesDuplicatesEmptyNamesAndMissingPermission() {
        MainActivity activity = launch();
        View button = activity.findViewById(R.id.download_btn);
        // A non-video resource such as a .png keeps the button hidden.
        shadowOf(BrowseFragment.currentwebView).getWebViewClient().onLoadResource(BrowseFragment.currentwebView, "http://127.0.0.1:9/logo.png");
        assertEquals(View.GONE, button.getVisibility());
        // A download offered with a video MIME type also shows the button.
        shadowOf(BrowseFragment.currentwebView).getDownloadListener().onDownloadStart("http://127.0.0.1:9/a.webm", "agent", null, "video/webm", 10);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Without the storage permission it is asked for, and the download starts after the grant.
        downloadFromPage(activity, "http://127.0.0.1:9/b.mp4", null);
        // Without the permission, nothing is started until the grant arrives.
        assertNull(shadowOf(app).getNextStartedService());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("http://127.0.0.1:9/b.mp4", service.getStringExtra("key"));
        // Leaving the suggested name unchanged sends no videoName extra.
        assertFalse(service.hasExtra("videoName"));
        // Back returns from the progress screen to the browser, so the button can be used again.
        activity.onBackPressed();
        idle();
        downloadFromPage(activity, "http://127.0.0.1:9/c.mp4", "  ");
        // A name made only of spaces also sends no videoName extra.
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("videoName"));

        activity.onBackPressed();
        idle();
        // Marks this URL as already downloading, so the second request is refused.
        Downloader_service.downloading_file_url.add("http://127.0.0.1:9/d.mp4");
        downloadFromPage(activity, "http://127.0.0.1:9/d.mp4", "d");
        assertEquals("this file is Already downlaoding", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theServiceSavesTheFileWhileItsRowShowsProgressThenDropsTheRowAndStops() throws Exception {
        byte[] body = bytes(300_000);
        // The served body is 300,000 bytes, which the row shows as a total of "0.3 Mb".
        String url = serve(body, true, 10) + "/v/clip.mp4";
        MainActivity activity = launchOnProgress();
        Downloader_service service = startService(url, "holiday");

        // Waits until some bytes have arrived, so the row shows a running download.
        waitUntil(() -> Downloader_service.downloading_file_progress.get(0) > 0);
        View row = row(activity, 0);
        // The videoName "holiday" becomes the file name with ".mp4" added.
        assertEquals("holiday.mp4", ((TextView) row.findViewById(R.id.progresss_filename)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.progresss_total_downloaded)).getText().toString().endsWith(" Mb / 0.3 Mb"));
        assertTrue(((TextView) row.findViewById(R.id.progresss_total_percent_downloaded)).getText().toString().endsWith("%"));

        // The counter drops to zero when the last download finishes and its row is removed.
        waitUntil(() -> Downloader_service.total_number_of_downloads == 0);
        assertArrayEquals(body, Files.readAllBytes(downloaded("holiday.mp4").toPath()));
        assertEquals(0, ProgressFragment.adapter_downloader_service.getCount());
        // With nothing left to download, the service stops itself, and the progress screen shows
        // its empty view.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pr_empty_view_container).getVisibility());
    }

    @Test
    public void pauseKeepsThePartResumeFinishesItAndStopDropsIt() throws Exception {
        byte[] body = bytes(400_000);
        String url = serve(body, true, 10);
        MainActivity activity = launchOnProgress();
        Downloader_service service = startService(url + "/a.mp4", "a");
        waitUntil(() -> Downloader_service.downloading_file_progress.get(0) > 0);

        // Pause sets the status at once and stops writing to the .temp file.
        row(activity, 0).findViewById(R.id.pause_btn_progress).performClick();
        assertEquals("PAUSED", Downloader_service.downloading_file_status.get(0));
        long part = downloaded("a.mp4.temp").length();
        // A wait with no growth in the part file shows that the transfer has really stopped.
        Thread.sleep(200);
        assertEquals(part, downloaded("a.mp4.temp").length());
        // The part is neither empty nor complete, so the download was paused midway.
        assertTrue(part > 0 && part < body.length);

        // Play resumes the same download from its part, and the finished file must match the body
        // byte for byte.
        row(activity, 0).findViewById(R.id.play_btn_progress).performClick();
        assertEquals("RUNNING", Downloader_service.downloading_file_status.get(0));
        waitUntil(() -> Downloader_service.total_number_of_downloads == 0);
        assertArrayEquals(body, Files.readAllBytes(downloaded("a.mp4").toPath()));

        // A second start command on the same service adds another download.
        service.onStartCommand(new Intent(app, Downloader_service.class).putExtra("key", url + "/b.mp4").putExtra("videoName", "b"), 0, 2);
        waitUntil(() -> downloaded("b.mp4.temp").length() > 0);
        // Close asks for confirmation; confirming drops the row and removes both the partial and
        // the final file.
        row(activity, 0).findViewById(R.id.close_download_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> Downloader_service.total_number_of_downloads == 0);
        assertEquals(0, ProgressFragment.adapter_downloader_service.getCount());
        assertFalse(downloaded("b.mp4.temp").exists() || downloaded("b.mp4").exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theDownloadLimitPausesExtraDownloadsAndResumesThemWhenThereIsRoom() throws Exception {
        byte[] body = bytes(200_000);
        String url = serve(body, true, 10);
        MainActivity activity = launchOnProgress();
        Downloader_service service = startService(url + "/one.mp4", "one");
        // The second download is added while the first is still running.
        service.onStartCommand(new Intent(app, Downloader_service.class).putExtra("key", url + "/two.mp4").putExtra("videoName", "two"), 0, 2);

        // Builds both rows, as the list would, before reading the statuses they show.
        row(activity, 0);
        row(activity, 1);
        assertEquals("RUNNING", Downloader_service.downloading_file_status.get(0));
        // Only one download runs here, so the second is paused and a toast says so.
        assertEquals("PAUSED", Downloader_service.downloading_file_status.get(1));
        assertEquals(" download paused", ShadowToast.getTextOfLatestToast());

        waitUntil(() -> Downloader_service.total_number_of_downloads == 1);
        // When the first download finishes, its entries are removed, so the remaining download
        // moves to index 0.
        assertEquals("two.mp4", Downloader_service.downloading_file_name.get(0));
        row(activity, 0);
        // The freed room lets the paused download run again.
        assertEquals("RUNNING", Downloader_service.downloading_file_status.get(0));
        waitUntil(() -> Downloader_service.total_number_of_downloads == 0);
        assertArrayEquals(body, Files.readAllBytes(downloaded("two.mp4").toPath()));
    }

    @Test
    public void failedDownloadsAreDroppedOnlineAndRestartFromTheirRowWhenTheyFailedOffline() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/gone.mp4";
        MainActivity activity = launchOnProgress();
        Downloader_service service = startService(url, "gone");
        waitUntil(() -> Downloader_service.total_number_of_downloads == 0);
        // A failure while a network is available shows a toast, drops the row and stops the
        // service.
        assertEquals("Something went wrong ! try again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ProgressFragment.adapter_downloader_service.getCount());
        assertTrue(shadowOf(service).isStoppedBySelf());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, a failure keeps the row so the download can be restarted from
        // it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startService(url, "gone");
        waitUntil(() -> "check network".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ProgressFragment.adapter_downloader_service.getCount());
        View row = row(activity, 0);
        assertEquals("UNKNOWN", Downloader_service.downloading_file_status.get(0));
        // The status is "UNKNOWN" and the row offers its play button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_btn_progress).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Clearing the started services makes the restart below the only one that can be found.
        shadowOf(app).clearStartedServices();
        row.findViewById(R.id.play_btn_progress).performClick();
        // Tapping play removes the failed row and starts the service again with the same URL.
        assertEquals(0, ProgressFragment.adapter_downloader_service.getCount());
        assertEquals(url, shadowOf(app).getNextStartedService().getStringExtra("key"));

        // The system restarts a killed service without an intent.
        Downloader_service restarted = Robolectric.buildService(Downloader_service.class).create().get();
        // A null intent makes the service stop itself instead of starting a download.
        restarted.onStartCommand(null, 0, 3);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
