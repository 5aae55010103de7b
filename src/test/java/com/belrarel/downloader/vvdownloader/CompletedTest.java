/*
 * Robolectric tests for the completed-downloads screen, built on video files in a temporary
 * Downloads/DOWNLOADER folder whose durations come from the shadow metadata reader. Each test
 * creates its files first, then opens the screen and drives it through row taps, row popup menus,
 * dialogs, the search view and the delete action mode. The assertions check the files on disk, the
 * adapter's item count and the row text. Files are listed newest first, so the modified times
 * passed to video decide the row positions used throughout.
 */
package com.belrarel.downloader.vvdownloader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Fragments.CompletedFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompletedTest extends AppTest {
    /**
     * The DOWNLOADER folder under the public Downloads directory; set before each test, and
     * created by video only when the first file is added.
     */
    private File folder;

    /** As on a device, the public Downloads folder lies in external storage, which the FileProvider shares. */
    @Before
    public void storageLikeADevice() throws Exception {
        // A fresh temporary directory per test keeps files from one test out of the next.
        Path storage = Files.createTempDirectory("storage");
        // Both the external storage root and the public directories point at the same temporary
        // directory, so Downloads sits inside the storage root.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DOWNLOADER");
    }

    /** A video file in Downloads/DOWNLOADER, with the duration the metadata reader gives it. */
    private File video(String name, long size, String durationMs, long modified) throws Exception {
        // mkdirs does nothing harmful if the folder already exists, so video can be called many
        // times.
        folder.mkdirs();
        File file = new File(folder, name);
        try (RandomAccessFile content = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of exactly this many bytes without writing content; the byte
            // count is what the row's size text is computed from.
            content.setLength(size);
        }
        // The modified time sets both the list order and the date shown on the row.
        file.setLastModified(modified);
        // The duration is keyed by the file's Uri, so the screen must read metadata from exactly
        // Uri.fromFile of this file to get this value back.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return file;
    }

    private static RecyclerView list(MainActivity activity) {
        // Lays the list out first so that view holders exist for the adapter positions.
        return laidOut(activity.findViewById(R.id.rv_downlaods_completed));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(MainActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that has no bound holder,
        // so this fails if the row is not laid out.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static MainActivity openCompleted(MainActivity activity) {
        // Selecting the completed tab through the bottom navigation shows the completed screen, as
        // a user tap would.
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_completed);
        idle();
        return activity;
    }

    /** Taps a row's menu button and picks the item. */
    private static void rowMenu(MainActivity activity, int position, int itemId) {
        row(activity, position).findViewById(R.id.list_item_completed_item_menu).performClick();
        // The row's menu button shows a popup, and the shadow keeps the latest one so its items
        // can be reached.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the chosen item, just as a tap on that
        // item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private static void rename(String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void completedAsksForStorageThenListsVideosNewestFirstSearchesAndOpensThem() throws Exception {
        long now = System.currentTimeMillis();
        // 1572864 bytes is 1.5 × 1048576, shown as "1.50MB"; 125000 ms is 125 s, which is 2 min 5
        // s, shown as "02:05".
        File beach = video("Beach clip.mp4", 1572864, "125000", now);
        // 3725000 ms is 3725 s, shown as "62:05": the minutes are not folded into hours. Being one
        // day older, this file is the second row.
        video("Old.mp4", 10, "3725000", now - 86_400_000L);
        // A file that is not a video must not be listed, which is why the count below is 2 and not
        // 3.
        new File(folder, "notes.txt").createNewFile();
        MainActivity activity = openCompleted(launch());
        // Opening the screen without the permission makes the activity ask for read access.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // Grants the permissions, then reports the result to the activity as the system would,
        // which makes the list load.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();

        assertEquals(2, list(activity).getAdapter().getItemCount());
        View newest = row(activity, 0);
        assertEquals("Beach clip.mp4", text(newest, R.id.list_item_completed_tv_download_file_name));
        assertEquals("1.50MB", text(newest, R.id.list_item_completed_tv_total_size));
        assertEquals("02:05", text(newest, R.id.list_item_completed_tv_video_length));
        // The date is formatted from the file's modified time with the same pattern the row uses.
        assertEquals(new SimpleDateFormat("dd, MMM yyyy").format(now), text(newest, R.id.list_item_completed_tv_date_modified));
        assertEquals("62:05", text(row(activity, 1), R.id.list_item_completed_tv_video_length));

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.nav_completed_search).getActionView();
        // Typing in the search view filters the list at once; here only "Beach clip.mp4" contains
        // "clip".
        search.setQuery("clip", false);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        Spanned name = (Spanned) ((TextView) row(activity, 0).findViewById(R.id.list_item_completed_tv_download_file_name)).getText();
        ForegroundColorSpan highlight = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        // "Beach " is six characters, so the highlight on "clip" covers 6 up to 10.
        assertEquals(6, name.getSpanStart(highlight));
        assertEquals(10, name.getSpanEnd(highlight));
        // An empty query brings back the full list.
        search.setQuery("", false);
        assertEquals(2, list(activity).getAdapter().getItemCount());

        // Tapping a row starts a chooser that wraps a view intent holding the file Uri and the
        // video/mp4 type.
        row(activity, 0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(beach), open.getData());
        assertEquals("video/mp4", open.getType());
    }

    @Test
    public void rowMenuRenamesDeletesAndSharesAndTheActionModeDeletesTheSelection() throws Exception {
        // Both storage permissions are granted before launch, so no permission request appears in
        // this test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long now = System.currentTimeMillis();
        // Modified times one second apart give the order first, second, third.
        File first = video("first.mp4", 100, "1000", now);
        video("second.mp4", 100, "1000", now - 1000);
        File third = video("third.mp4", 100, "1000", now - 2000);
        File renamed = new File(folder, "my-trip.mp4");
        // Registers a duration for the name the rename below will produce, so the renamed file has
        // metadata too.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(renamed)), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        MainActivity activity = openCompleted(launch());

        rowMenu(activity, 0, R.id.rename_file);
        // A name made only of spaces counts as empty: a toast is shown and the file is left as it
        // was.
        rename("  ");
        assertEquals("Empty name cannot be Applied", ShadowToast.getTextOfLatestToast());
        assertTrue(first.exists());

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.nav_completed_search).getActionView();
        // "t" matches "first" and "third" but not "second", so row 0 is first and row 1 is third.
        search.setQuery("t", false);
        rowMenu(activity, 0, R.id.rename_file);
        // The typed "my.trip" is saved as my-trip.mp4: the dot becomes a dash and the extension is
        // added.
        rename("my.trip");
        assertFalse(first.exists());
        assertTrue(renamed.exists());
        rowMenu(activity, 1, R.id.rename_file);
        // Renaming third to "my-trip" would collide with the file just renamed, so the rename
        // fails and third stays.
        rename("my-trip");
        assertEquals("renaming failed", ShadowToast.getTextOfLatestToast());
        assertTrue(third.exists());
        // Delete asks for confirmation, and the positive button removes the file from disk and
        // from the filtered list.
        rowMenu(activity, 1, R.id.delete_file);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(third.exists());
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("my-trip.mp4", text(row(activity, 0), R.id.list_item_completed_tv_download_file_name));
        // With the query cleared, my-trip.mp4 and second.mp4 remain.
        search.setQuery("", false);
        assertEquals(2, list(activity).getAdapter().getItemCount());

        ComponentName player = new ComponentName("org.example.player", "org.example.player.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        sends.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, sends);
        rowMenu(activity, 0, R.id.share_file);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a FileProvider content Uri under its downloads path, not a file
        // Uri.
        assertEquals("content://com.belrarel.downloader.vvdownloader.fileprovider/downloads/my-trip.mp4",
                shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        CompletedFragment fragment = (CompletedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Select all takes only the files that the search shows.
        for (String query : new String[]{"trip", ""}) {
            search.setQuery(query, false);
            // Choosing the delete menu item starts the fragment's action mode.
            choose(activity, R.id.nav_completed_delete);
            assertTrue(CompletedFragment.isInActionMode);
            ActionMode mode = actionMode(fragment);
            // Delete with nothing selected only shows a toast.
            fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.nav_action_completed_download_delete));
            assertEquals("Please Select items first to delete", ShadowToast.getTextOfLatestToast());
            // On the first pass, "trip" shows one file; on the second pass, only second.mp4 is
            // left. In both passes select all gives "1 Selected".
            fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.nav_action_completed_download_select_all));
            assertEquals("1 Selected", mode.getTitle().toString());
            fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.nav_action_completed_download_delete));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // After both passes, every file in the folder has been deleted, and the empty view takes
        // the list's place.
        assertEquals(0, folder.listFiles().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.completed_download_empty_view_container).getVisibility());
    }
}
