/*
 * Shows the open browser tabs as a list in which each row holds the tab's live MyWebView as a
 * preview, plus its title, favicon and a close button. The row whose index equals
 * MainActivity.ACTIVE_WEB_VIEW_NUMBER is highlighted, and every action here rewrites that static
 * index. Tapping a row makes it active and broadcasts "tabChoosed" with Key 1 and the position.
 * Closing or swiping a row removes the tab, and a broadcast with Key 2 follows once none remain.
 * Dragging reorders the list while keeping the active tab's index in step. The list is the
 * caller's own, so these removals and moves change it directly.
 */
package com.belrarel.downloader.vvdownloader.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Adapters.SwipeDragDesignRelated.ItemTouchHelperAdapter;
import com.belrarel.downloader.vvdownloader.R;
import com.belrarel.downloader.vvdownloader.Views.MyWebView;

import java.util.ArrayList;
import java.util.Collections;

public class TabsChooserRecyclerViewAdapter extends RecyclerView.Adapter<TabsChooserRecyclerViewAdapter.MyViewHolder> implements ItemTouchHelperAdapter {

    private ArrayList<MyWebView> webViewArrayList;
    /**
     * This is taken from the parent in onCreateViewHolder, so it is null until the first row is
     * created; binding and both broadcasts depend on it.
     */
    private Context context;

    public TabsChooserRecyclerViewAdapter(ArrayList<MyWebView> webViewArrayList) {

        this.webViewArrayList = webViewArrayList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.tabs_chooser_list_item, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

        WebView curruntWebView = webViewArrayList.get(position);

        // The highlight compares the raw row index, so it matches the active tab only while
        // ACTIVE_WEB_VIEW_NUMBER is kept in step with reorders and removals.
        if(position == MainActivity.ACTIVE_WEB_VIEW_NUMBER){
            holder.tabBar.setBackgroundResource(R.drawable.selected_tab_background_tabs_chooser);
            holder.closeTabImageButton.setBackgroundColor(ContextCompat.getColor(context,R.color.colorAccent));

        }else{
            holder.tabBar.setBackgroundResource(R.drawable.main_background);
            holder.closeTabImageButton.setBackgroundColor(ContextCompat.getColor(context,R.color.colorPrimaryLight));
        }

        String title = curruntWebView.getTitle();

        // A tab with no page title yet is labelled "New Tab".
        if(title == null || TextUtils.isEmpty(title)){
            holder.titleTextView.setText("New Tab");
        }else{
            holder.titleTextView.setText(title);
        }

        Bitmap bitmap = curruntWebView.getFavicon();

        // Without a favicon the row falls back to a default icon, so a recycled row never keeps
        // the previous tab's icon.
        if(bitmap != null){
            holder.faviconImageView.setImageBitmap(bitmap);
        }else{
            holder.faviconImageView.setImageResource(R.drawable.ic_new_tab_default_favicon);
        }




        // The listeners read the row's position when tapped, as a drag moves rows without
        // rebinding them.
        holder.mainContainerLineaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAndNotify(v, holder.getAdapterPosition());
            }
        });

        holder.closeTabImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAndNotify(holder.getAdapterPosition());
            }
        });

        holder.clickCatchingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAndNotify(v, holder.getAdapterPosition());
            }
        });

        // A WebView can only have one parent, so detach it before showing it as a preview
        if(curruntWebView.getParent() != null){
            ((ViewGroup)curruntWebView.getParent()).removeView(curruntWebView);
        }
        // A recycled row drops the preview of the tab it showed before.
        holder.miniWebViewContainer.removeAllViews();
        holder.miniWebViewContainer.addView(curruntWebView);





    }


    /**
     * Marks the tapped tab active and broadcasts the choice; Key 1 tells the receiver a tab was
     * chosen, and position says which one.
     */
    private void changeAndNotify(View v, int position) {
        Intent intent = new Intent("tabChoosed");
        intent.putExtra("Key", 1);
        intent.putExtra("position", position);
        MainActivity.ACTIVE_WEB_VIEW_NUMBER = position;

        context.sendBroadcast(intent);
    }

    private void deleteAndNotify(int position) {
        MainActivity.ACTIVE_WEB_VIEW_NUMBER = position;
        webViewArrayList.remove(position);
        // An empty list means every tab is closed, which is reported as Key 2 with no position;
        // the active index then keeps the removed position.
        if (webViewArrayList.size() == 0) {
            Intent intent = new Intent("tabChoosed");
            intent.putExtra("Key", 2);
            context.sendBroadcast(intent);
        } else {
            // Otherwise the last remaining tab becomes active. For example, closing index 0 of
            // three tabs leaves two, so ACTIVE_WEB_VIEW_NUMBER becomes 1.
            MainActivity.ACTIVE_WEB_VIEW_NUMBER = webViewArrayList.size() - 1;
        }
        notifyItemRemoved(position);
        // Rebinds rows from the removed position onward so their highlight follows the new active
        // index.
        notifyItemRangeChanged(position, webViewArrayList.size());
    }

    @Override
    public int getItemCount() {
        return webViewArrayList.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The active tab stays active wherever it moves.
        MyWebView activeWebView = webViewArrayList.get(MainActivity.ACTIVE_WEB_VIEW_NUMBER);

        // Moves the dragged tab one step at a time. For example, a move from 0 to 2 swaps (0,1)
        // then (1,2), so the dragged tab lands at 2 and the two tabs it passed each shift up by
        // one.
        if(fromPosition<toPosition){
            for(int i=fromPosition;i<toPosition;i++){
                Collections.swap(webViewArrayList, i, i+1);
            }
        }else{

            for(int i=fromPosition;i>toPosition;i--){
                Collections.swap(webViewArrayList, i, i - 1);
            }
        }
        // Finds again the tab captured before the swaps, so dragging any row keeps the same tab
        // active.
        MainActivity.ACTIVE_WEB_VIEW_NUMBER = webViewArrayList.indexOf(activeWebView);
        notifyItemMoved(fromPosition, toPosition);
        // The list and the RecyclerView have already been updated at this point, whatever value is
        // returned.
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        // A swipe closes the tab exactly as the close button does.
        deleteAndNotify(position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView;
        LinearLayout mainContainerLineaLayout, tabBar;
        ImageButton closeTabImageButton;
        FrameLayout miniWebViewContainer;
        TextView clickCatchingTextView;
        ImageView faviconImageView;

        MyViewHolder(View view) {
            super(view);
            titleTextView = view.findViewById(R.id.et_tabs_chooser_item_title);
            mainContainerLineaLayout = view.findViewById(R.id.tabs_chooser_list_item_container);
            closeTabImageButton = view.findViewById(R.id.ib_tabs_chooser_close_tab);
            miniWebViewContainer = view.findViewById(R.id.wv_mini_container);
            clickCatchingTextView = view.findViewById(R.id.tv_null_view_to_catch_click_event);
            tabBar = view.findViewById(R.id.ll_tab_bar);
            faviconImageView = view.findViewById(R.id.iv_tabs_chooser_item_favicon);

        }
    }
}
