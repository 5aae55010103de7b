/*
 * Robolectric tests for browsing history, stored in the HistoryTable of HistoryDataBaseHelper's
 * database. Rows are inserted straight into the table with chosen times, then HistoryActivity's
 * list is read back. The list shows entries newest first, with a date header row before each day,
 * so every position below counts those headers. The tests cover recording finished pages, opening
 * an entry in a new tab, and deleting rows one at a time, by today, all at once and by selection.
 */
package com.belrarel.downloader.vvdownloader;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Activities.HistoryActivity;
import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Data.HistoryDataBaseHelper;
import com.belrarel.downloader.vvdownloader.Fragments.BrowseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private SQLiteDatabase database() {
        return new HistoryDataBaseHelper(app).getWritableDatabase();
    }

    private void visited(String url, long time) {
        ContentValues values = new ContentValues();
        values.put("title", url.substring(url.lastIndexOf('/') + 1));
        values.put("url", url);
        values.put("timeInMilliSeconds", time);
        database().insert("HistoryTable", null, values);
    }

    private int rows() {
        // Counts the rows in the table directly, separately from what the screen shows.
        try (Cursor cursor = database().rawQuery("SELECT * FROM HistoryTable", null)) {
            return cursor.getCount();
        }
    }

    /** The history screen with its list laid out; rows[i] is the text of item i. */
    private static String[] shown(HistoryActivity history) {
        RecyclerView list = laidOut(history.findViewById(R.id.rv_history));
        String[] rows = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            TextView header = item.findViewById(R.id.tv_date_header);
            // A header row holds the date text; any other row holds its URL.
            rows[i] = header != null ? header.getText().toString() : ((TextView) item.findViewById(R.id.tv_history_url)).getText().toString();
        }
        return rows;
    }

    private static View row(HistoryActivity history, int position) {
        return ((RecyclerView) history.findViewById(R.id.rv_history)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void finishedPagesAreRecordedAndListedNewestFirstUnderDateHeaders() {
        long now = System.currentTimeMillis();
        // An entry three days old gives the list a second date group.
        visited("https://example.com/older", now - 3 * DAY);
        MainActivity activity = launch();
        WebView tab = BrowseFragment.currentwebView;
        tab.loadUrl("https://example.com/news");
        // Calling onPageFinished on the tab's WebViewClient records the page, which makes two
        // rows.
        shadowOf(tab).getWebViewClient().onPageFinished(tab, "https://example.com/news");
        assertEquals(2, rows());

        // Opening history starts HistoryActivity and finishes the main activity.
        choose(activity, R.id.nav_browser_history);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, opened).setup().get();
        SimpleDateFormat day = new SimpleDateFormat("MMM dd, yyyy");
        // Newest first, with each day's header before its entries, formatted as "MMM dd, yyyy".
        String[] expected = {day.format(now), "https://example.com/news", day.format(now - 3 * DAY), "https://example.com/older"};
        assertEquals(String.join("|", expected), String.join("|", shown(history)));

        // Position 1 is the news entry, since position 0 is today's header.
        row(history, 1).performClick();
        Intent newTab = shadowOf(history).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), newTab.getComponent().getClassName());
        // The entry opens MainActivity with a new tab for its URL, and the history screen
        // finishes.
        assertTrue(newTab.getBooleanExtra("addNewTab", false));
        assertEquals("https://example.com/news", newTab.getStringExtra("url"));
        assertTrue(history.isFinishing());
    }

    @Test
    public void rowsAreDeletedOneByOneTodayAllAndBySelection() throws Exception {
        // Today is the local day: its midnight here is the day before in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        long now = System.currentTimeMillis();
        Calendar midnight = Calendar.getInstance();
        // Moves the calendar to today's 00:00:00 in the default zone, which is now Kiritimati; the
        // milliseconds are kept from the current time.
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        visited("https://example.com/old", now - 2 * DAY);
        visited("https://example.com/midnight", midnight.getTimeInMillis());
        visited("https://example.com/one", now - 1000);
        visited("https://example.com/two", now);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        shown(history);
        // Position 1 is the newest entry, "two", just below today's header.
        row(history, 1).findViewById(R.id.ib_history_item_delete).performClick();
        assertEquals(3, rows());
        // The list now shows today's header with one and midnight, then the older day's header
        // with old: five items.
        assertEquals(5, shown(history).length);

        // Clearing today removes one and midnight, so the entry at the local midnight counts as
        // today. Only old is left.
        choose(history, R.id.nav_history_clear_today_history);
        assertEquals("Today's History Cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows());
        assertEquals("https://example.com/old", shown(history)[1]);
        assertEquals(2, shown(history).length);
        choose(history, R.id.nav_history_clear_today_history);
        // With nothing from today left, a second clear only shows a toast.
        assertEquals("No History, Today", ShadowToast.getTextOfLatestToast());

        choose(history, R.id.nav_history_selection_mode);
        assertTrue(HistoryActivity.isInActionMode);
        ActionMode mode = actionMode(history);
        history.onActionItemClicked(mode, mode.getMenu().findItem(R.id.nav_action_completed_download_delete));
        assertEquals("Please, select some items first to delete", ShadowToast.getTextOfLatestToast());
        // Select all counts both shown items, the date header and the old entry, so the title
        // reads "2 Selected".
        history.onActionItemClicked(mode, mode.getMenu().findItem(R.id.nav_action_completed_download_select_all));
        assertEquals("2 Selected", mode.getTitle().toString());
        history.onActionItemClicked(mode, mode.getMenu().findItem(R.id.nav_action_completed_download_delete));
        // Deleting the selection empties the table, and the empty view takes the list's place.
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty_view_container).getVisibility());

        visited("https://example.com/again", now);
        choose(history, R.id.nav_history_clear_all_history);
        assertEquals("History Cleared", ShadowToast.getTextOfLatestToast());
        choose(history, R.id.nav_history_clear_all_history);
        // With the table already empty, clearing all shows this toast text.
        assertEquals("No History0", ShadowToast.getTextOfLatestToast());
    }
}
