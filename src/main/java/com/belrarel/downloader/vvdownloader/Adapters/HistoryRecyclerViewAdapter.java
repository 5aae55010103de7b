/*
 * Lists browsing-history entries mixed with date header rows, and lets the user open, select or
 * delete them. An entry's title decides its row type: the title "Date" marks a header that shows
 * the entry's date, and any other title makes a regular row with title, URL, delete button and
 * checkbox. Selection state lives in static fields of HistoryActivity (isInActionMode,
 * selectedItemArrayList, totalSelectedCount). The bind code reads those fields, and the click
 * handler updates them before calling back updateCounterUI. Long presses go to the activity
 * itself. Deleting a row removes it from the SQLite table first, then from the list, then notifies
 * RecyclerView.
 */
package com.belrarel.downloader.vvdownloader.Adapters;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Activities.HistoryActivity;
import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Data.HistoryDataBaseHelper;
import com.belrarel.downloader.vvdownloader.Models.HistoryItem;
import com.belrarel.downloader.vvdownloader.R;

import java.util.ArrayList;

public class HistoryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Layout resource ids double as view-type values, so onCreateViewHolder can inflate straight
     * from the type it receives.
     */
    private static final int HISTORY_ITEM = R.layout.history_recycler_view_list_item;
    private static final int HISTORY_HISTORY_HEADER = R.layout.history_recycler_view_list_item_date_header;


    /**
     * This is the caller's own list, so removals made here change the caller's list too.
     */
    private ArrayList<HistoryItem> historyArrayList;
    private HistoryActivity historyActivity;

    public HistoryRecyclerViewAdapter(ArrayList<HistoryItem> historyArrayList, HistoryActivity historyActivity) {
        this.historyArrayList = historyArrayList;
        this.historyActivity = historyActivity;
    }

    @Override
    public int getItemViewType(int position) {

        // TextUtils.equals also accepts a null title, which counts as a regular item.
        if (!TextUtils.equals(historyArrayList.get(position).getTitle(), "Date")) {
            return HISTORY_ITEM;
        } else {
            return HISTORY_HISTORY_HEADER;
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        // This stays null only for a type other than the two below, and getItemViewType never
        // returns one.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case HISTORY_ITEM:
                view = LayoutInflater.from(parent.getContext()).
                        inflate(HISTORY_ITEM, parent, false);
                viewHolder = new HistryViewHolder(view);
                break;
            case HISTORY_HISTORY_HEADER:
                view = LayoutInflater.from(parent.getContext()).
                        inflate(HISTORY_HISTORY_HEADER, parent, false);
                viewHolder = new HistoryHeaderViewHolder(view);
                break;
        }


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final HistoryItem curruntHistoryItem = historyArrayList.get(position);

        if (holder instanceof HistryViewHolder) {
            // Rows are recycled, so every bind resets the checkbox and delete-button visibility.
            // It also re-derives the checked state from the shared selection list rather than from
            // what the reused view last showed.
            if (HistoryActivity.isInActionMode) {
                ((HistryViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
                ((HistryViewHolder) holder).deleteItemImageButton.setVisibility(View.GONE);
                if (HistoryActivity.selectedItemArrayList.contains(curruntHistoryItem)) {
                    ((HistryViewHolder) holder).checkBox.setChecked(true);
                } else {
                    ((HistryViewHolder) holder).checkBox.setChecked(false);
                }
            } else {
                ((HistryViewHolder) holder).checkBox.setVisibility(View.GONE);
                ((HistryViewHolder) holder).checkBox.setChecked(false);
                ((HistryViewHolder) holder).deleteItemImageButton.setVisibility(View.VISIBLE);
            }

            ((HistryViewHolder) holder).titleTextView.setText(curruntHistoryItem.getTitle());
            ((HistryViewHolder) holder).urlTextView.setText(curruntHistoryItem.getUrl());

            ((HistryViewHolder) holder).historyItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(HistoryActivity.isInActionMode){
                        // The checkbox's current state decides the toggle. The counter and the
                        // selection list change together, so totalSelectedCount keeps matching the
                        // size of selectedItemArrayList.
                        if(((HistryViewHolder) holder).checkBox.isChecked()){
                            ((HistryViewHolder) holder).checkBox.setChecked(false);
                            HistoryActivity.totalSelectedCount--;
                            HistoryActivity.selectedItemArrayList.remove(curruntHistoryItem);
                            historyActivity.updateCounterUI();
                        }else{
                            ((HistryViewHolder) holder).checkBox.setChecked(true);
                            HistoryActivity.totalSelectedCount++;
                            HistoryActivity.selectedItemArrayList.add(curruntHistoryItem);
                            historyActivity.updateCounterUI();
                        }
                    }else{
                        // Outside action mode a tap reopens the URL: MainActivity receives
                        // addNewTab=true and the url, and the history screen finishes so it leaves
                        // the back stack.
                        Intent intent = new Intent(historyActivity, MainActivity.class);
                        intent.putExtra("addNewTab", true);
                        intent.putExtra("url", curruntHistoryItem.getUrl());
                        historyActivity.startActivity(intent);
                        historyActivity.finish();
                    }

                }
            });

            ((HistryViewHolder) holder).historyItemContainer.setOnLongClickListener(historyActivity);


            ((HistryViewHolder) holder).deleteItemImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses the position captured when the row was bound; the range
                    // notification after each removal rebinds later rows so their captured
                    // positions are refreshed.
                    removeHistoryItemFromDataBase(position);
                }
            });

        } else if (holder instanceof HistoryHeaderViewHolder) {

            ((HistoryHeaderViewHolder) holder).dateTextView.setText(curruntHistoryItem.getDate());

        }
    }

    @Override
    public int getItemCount() {
        return historyArrayList.size();
    }

    /**
     * Holder for regular entries; its checkbox shows only in action mode, where it replaces the
     * delete button.
     */
    class HistryViewHolder extends RecyclerView.ViewHolder {

        LinearLayout historyItemContainer;
        TextView titleTextView;
        TextView urlTextView;
        ImageButton deleteItemImageButton;
        CheckBox checkBox;

        public HistryViewHolder(View view) {
            super(view);

            historyItemContainer = view.findViewById(R.id.ll_history_list_item_container);
            titleTextView = view.findViewById(R.id.tv_history_title);
            urlTextView = view.findViewById(R.id.tv_history_url);
            deleteItemImageButton = view.findViewById(R.id.ib_history_item_delete);
            checkBox = view.findViewById(R.id.history_item_check_box);

        }
    }

    class HistoryHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView dateTextView;
        LinearLayout dateTextViewContainer;

        public HistoryHeaderViewHolder(View view) {
            super(view);

            dateTextView = view.findViewById(R.id.tv_date_header);
            dateTextViewContainer = view.findViewById(R.id.ll_date_header_container);

        }
    }

    private void removeHistoryItemFromDataBase(int position) {
        // A new helper is opened for each deletion and closed right after the delete.
        HistoryDataBaseHelper historyDataBaseHelper = new HistoryDataBaseHelper(historyActivity);
        SQLiteDatabase sqLiteDatabase = historyDataBaseHelper.getReadableDatabase();

        String whereString = "_id = ?";
        // The item's getId value is bound to the _id placeholder, so the row whose _id equals that
        // id is deleted.
        String[] whereCondition = new String[]{String.valueOf(historyArrayList.get(position).getId())};
        sqLiteDatabase.delete("HistoryTable", whereString, whereCondition);
        historyDataBaseHelper.close();

        // The list entry is removed only after the database delete, at the same position.
        historyArrayList.remove(position);
        notifyItemRemoved(position);
        // This rebinds rows from the removed position onward so their delete handlers capture
        // their new positions. For example, after removing index 2, the row that moved from 3 to 2
        // is rebound, and its delete button then targets 2.
        notifyItemRangeChanged(position, historyArrayList.size());
    }
}
