/*
 * Shows the browsing history stored in the SQLite table HistoryTable as a RecyclerView list. Rows
 * appear in the reverse of the cursor's order, with a date header before each run of rows from one
 * day. The user can clear today's rows, clear all rows, or select rows in a contextual action mode
 * and delete them. Each delete first removes rows from the database and then edits the in-memory
 * list the adapter was built on, followed by notifyDataSetChanged, so screen and table stay in
 * step without a reload. Selection state lives in public static fields that onDestroyActionMode
 * resets.
 */
package com.belrarel.downloader.vvdownloader.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Adapters.HistoryRecyclerViewAdapter;
import com.belrarel.downloader.vvdownloader.Data.HistoryDataBaseHelper;
import com.belrarel.downloader.vvdownloader.Models.HistoryItem;
import com.belrarel.downloader.vvdownloader.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class HistoryActivity extends AppCompatActivity implements ActionMode.Callback, View.OnLongClickListener {
    private RecyclerView mHistoryRecyclerView;
    ArrayList<HistoryItem> historyItemArrayList;
    HistoryRecyclerViewAdapter historyRecycleViewAdapter;
    RelativeLayout mEmptyViewContainer;
    private ActionMode mActionMode;
    public static boolean isInActionMode;
    /**
     * Static selection state outlives any one activity instance and can be read without a
     * reference to it. onDestroyActionMode clears the list and zeroes the count, so each action
     * mode starts with nothing selected.
     */
    public static ArrayList<HistoryItem> selectedItemArrayList = new ArrayList<>();
    public static int totalSelectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        mHistoryRecyclerView = findViewById(R.id.rv_history);
        mEmptyViewContainer = findViewById(R.id.history_empty_view_container);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Browsing History");

        mHistoryRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        historyItemArrayList = getHistory();
        mHistoryRecyclerView.setHasFixedSize(true);
        historyRecycleViewAdapter = new HistoryRecyclerViewAdapter(historyItemArrayList, this);
        mHistoryRecyclerView.setAdapter(historyRecycleViewAdapter);
        if (historyItemArrayList.isEmpty() || historyItemArrayList == null) {
            showEmptyBox();
        } else {
            mEmptyViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the adapter's list in one pass over every row of HistoryTable, putting a synthetic
     * header entry ahead of each group of rows whose formatted day differs from the row before.
     */
    private ArrayList<HistoryItem> getHistory() {
        ArrayList<HistoryItem> list = new ArrayList<>();
        HistoryDataBaseHelper helper = new HistoryDataBaseHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        // No selection or ordering is given, so every row comes back in whatever order the query
        // returns it.
        Cursor cursor = db.query("HistoryTable", new String[]{"_id", "title", "url", "timeInMilliSeconds"}, null, null, null, null, null);
        int idIndex = cursor.getColumnIndex("_id");
        int titleIndex = cursor.getColumnIndex("title");
        int urlIndex = cursor.getColumnIndex("url");
        int timeIndex = cursor.getColumnIndex("timeInMilliSeconds");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
        // The walk starts at the last row and steps back to the first, which reverses the cursor
        // order. When the table is empty, moveToLast is false and the method returns an empty
        // list.
        if (cursor.moveToLast()) {
            String cDate = null;
            do {
                int id = cursor.getInt(idIndex);
                String title = cursor.getString(titleIndex);
                String url = cursor.getString(urlIndex);
                long timeInMillis = cursor.getLong(timeIndex);
                String currentHeaderDate = simpleDateFormat.format(timeInMillis);
                // Insert a date header item whenever the day changes
                if (cDate == null || !TextUtils.equals(cDate, currentHeaderDate)) {
                    // A header uses id 0 and the text "Date" for title and url, and its date is
                    // the day string itself. For days A, A, B in walk order the list becomes
                    // header A, row, row, header B, row.
                    HistoryItem historyDateHeader = new HistoryItem(0, "Date", "Date", currentHeaderDate);
                    list.add(historyDateHeader);
                    cDate = currentHeaderDate;
                    System.out.println("currentHeaderDate = " + currentHeaderDate);
                }

                // Each row keeps its formatted day as its date, so it shares that string with its
                // header. Today's clear relies on this to remove both together.
                HistoryItem item = new HistoryItem(id, title, url, currentHeaderDate);
                list.add(item);
            } while (cursor.moveToPrevious());
        }
        // Both the cursor and the helper are closed before returning, so the list holds only
        // copied values.
        cursor.close();
        helper.close();
        return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.history_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_history_clear_today_history:
                HistoryDataBaseHelper historyDataBaseHelper = new HistoryDataBaseHelper(this);
                SQLiteDatabase db = historyDataBaseHelper.getReadableDatabase();
                Calendar mcurrenttime = Calendar.getInstance();
                // Today is the device's local day, the day the list's headers show: from its
                // midnight up to the next one.
                Calendar dayStart = new GregorianCalendar(mcurrenttime.get(Calendar.YEAR), mcurrenttime.get(Calendar.MONTH), mcurrenttime.get(Calendar.DAY_OF_MONTH));
                Calendar dayEnd = (Calendar) dayStart.clone();
                // Adding one calendar day rather than a fixed count of milliseconds keeps the
                // bound on the next local midnight even on a day that is 23 or 25 hours long.
                dayEnd.add(Calendar.DAY_OF_MONTH, 1);
                String where = "timeInMilliSeconds >= ? AND timeInMilliSeconds < ?";
                // The upper bound is exclusive, so a visit stamped exactly at the next midnight
                // belongs to tomorrow. delCount is the number of rows removed.
                int delCount = db.delete("HistoryTable", where, new String[]{String.valueOf(dayStart.getTimeInMillis()), String.valueOf(dayEnd.getTimeInMillis())});
                historyDataBaseHelper.close();
                if (delCount == 0) {
                    Toast.makeText(this, "No History, Today", Toast.LENGTH_SHORT).show();
                } else {
                    // List items carry their date in the display format
                    String todayHeaderDate = new SimpleDateFormat("MMM dd, yyyy").format(mcurrenttime.getTimeInMillis());
                    // Any entry whose date equals today's formatted day is dropped, and that
                    // includes today's header. Other days' entries stay untouched.
                    Iterator<HistoryItem> iterator = historyItemArrayList.iterator();
                    while (iterator.hasNext()) {
                        if (TextUtils.equals(iterator.next().getDate(), todayHeaderDate)) {
                            iterator.remove();
                        }
                    }
                    Toast.makeText(this, "Today's History Cleared", Toast.LENGTH_SHORT).show();
                    historyRecycleViewAdapter.notifyDataSetChanged();

                    if (historyItemArrayList.isEmpty() || historyItemArrayList == null) {
                        if (!mEmptyViewContainer.isShown()) {
                            mEmptyViewContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mEmptyViewContainer.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.nav_history_clear_all_history:
                clearAllHistory();
                break;
            case R.id.nav_history_selection_mode:
                prepareActionMode();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void clearAllHistory() {
        HistoryDataBaseHelper historyDataBaseHelper = new HistoryDataBaseHelper(this);
        SQLiteDatabase db = historyDataBaseHelper.getReadableDatabase();
        // A null where clause deletes every row, and delete then returns how many were removed. A
        // zero count leaves the list alone and only shows a toast.
        int delCount = db.delete("HistoryTable", null, null);
        historyDataBaseHelper.close();
        if (delCount == 0) {
            Toast.makeText(this, "No History" + delCount, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "History Cleared", Toast.LENGTH_SHORT).show();
            // The adapter holds this same list object, so clearing it in place and notifying is
            // enough to empty the screen.
            historyItemArrayList.clear();
            historyRecycleViewAdapter.notifyDataSetChanged();
            if (historyItemArrayList.isEmpty() || historyItemArrayList == null) {
                if (!mEmptyViewContainer.isShown()) {
                    mEmptyViewContainer.setVisibility(View.VISIBLE);
                }
            } else {
                mEmptyViewContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation starts MainActivity afresh and finishes this screen instead of popping
        // back.
        startActivity(new Intent(this, MainActivity.class));
        this.finish();
        return super.onSupportNavigateUp();
    }

    public void showEmptyBox() {
        if (!mEmptyViewContainer.isShown()) {
            mEmptyViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_completed_downloads, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu set up in onCreateActionMode needs no
        // change.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_action_completed_download_select_all:
                // Acts as a toggle: when the selection is already as large as the list, it is
                // emptied. Otherwise it is replaced by every entry in the list, date headers
                // included.
                if (selectedItemArrayList.size() == historyItemArrayList.size()) {
                    selectedItemArrayList.clear();
                    totalSelectedCount = selectedItemArrayList.size();
                    updateCounterUI();
                    historyRecycleViewAdapter.notifyDataSetChanged();
                } else {
                    selectedItemArrayList.clear();
                    selectedItemArrayList.addAll(historyItemArrayList);
                    totalSelectedCount = selectedItemArrayList.size();
                    updateCounterUI();
                    historyRecycleViewAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.nav_action_completed_download_delete:
                if (selectedItemArrayList.isEmpty()) {
                    Toast.makeText(this, "Please, select some items first to delete", Toast.LENGTH_SHORT).show();
                } else {
                    // Each selected entry costs its own helper and delete call, matched on _id.
                    for (HistoryItem historyItem : selectedItemArrayList) {
                        HistoryDataBaseHelper historyDataBaseHelper = new HistoryDataBaseHelper(this);
                        SQLiteDatabase db = historyDataBaseHelper.getReadableDatabase();
                        db.delete("HistoryTable", "_id = ?", new String[]{String.valueOf(historyItem.getId())});
                        historyDataBaseHelper.close();
                        // ArrayList.remove(Object) drops the first list entry equal to the
                        // selected one.
                        historyItemArrayList.remove(historyItem);
                    }
                    historyRecycleViewAdapter.notifyDataSetChanged();
                    // Finishing the mode calls onDestroyActionMode, which clears the selection and
                    // shows the empty view if nothing is left.
                    mode.finish();
                    Toast.makeText(this, "Deleted Successfully", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ends selection mode for every path, whether by delete, the close button or back. The
        // adapter is notified so rows redraw without selection.
        mActionMode = null;
        isInActionMode = false;
        selectedItemArrayList.clear();
        totalSelectedCount = 0;
        historyRecycleViewAdapter.notifyDataSetChanged();
        if (historyItemArrayList.isEmpty()) {
            mEmptyViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        prepareActionMode();
        return true;
    }

    private void prepareActionMode() {
        // This activity serves as the action mode's callback, so the menu and clicks are handled
        // by the methods above. The title starts at zero until updateCounterUI changes it.
        mActionMode = startActionMode(HistoryActivity.this);
        mActionMode.setTitle("0 Selected");
        historyRecycleViewAdapter.notifyDataSetChanged();
        isInActionMode = true;
    }

    public void updateCounterUI() {
        // Outside an action mode there is no title to update, so the call does nothing.
        if (mActionMode != null) {
            mActionMode.setTitle(totalSelectedCount + " Selected");
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like up navigation: it opens MainActivity and finishes this screen.
        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }
}
