/*
 * Shows MainActivity.webViewArrayList in a RecyclerView whose rows can be dragged to reorder or
 * swiped to close through SimpleItemTouchHelperCallback. A "tabChoosed" broadcast received while
 * the view exists swaps BrowseFragment back into fragment_container with the enter and exit
 * animations. The receiver is registered in onCreateView and unregistered in onDestroyView, so it
 * lives exactly as long as the list view does.
 */
package com.belrarel.downloader.vvdownloader.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrarel.downloader.vvdownloader.Activities.MainActivity;
import com.belrarel.downloader.vvdownloader.Adapters.SwipeDragDesignRelated.SimpleItemTouchHelperCallback;
import com.belrarel.downloader.vvdownloader.Adapters.TabsChooserRecyclerViewAdapter;
import com.belrarel.downloader.vvdownloader.R;

/**
 * Lists the open tabs. Choosing a tab, or closing the last one, shows the browser again: it takes
 * the active tab, or opens a fresh one when none is left.
 */
public class ChooseTabsFragment extends Fragment {

    /**
     * Reassigned on every onCreateView, so onDestroyView always removes the receiver of the view
     * being torn down.
     */
    private BroadcastReceiver mTabChoosedReciever;

    /**
     * Turns the action bar back into a plain titled bar. Whatever an earlier screen set, such as
     * the browser's custom address view, is switched off, and a hidden bar is shown again.
     */
    private void setActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle("Tabs");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBar();

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is given MainActivity's static tab list itself; no copy is made here.
        TabsChooserRecyclerViewAdapter adapter = new TabsChooserRecyclerViewAdapter(MainActivity.webViewArrayList);
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(new SimpleItemTouchHelperCallback(adapter)).attachToRecyclerView(recyclerView);

        mTabChoosedReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // replace removes this fragment, which in turn runs onDestroyView and unregisters
                // this receiver.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit)
                        .replace(R.id.fragment_container, new BrowseFragment()).commit();
            }
        };
        // RECEIVER_NOT_EXPORTED lets only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(getActivity(), mTabChoosedReciever, new IntentFilter("tabChoosed"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        // onCreateView registers a new receiver with each new view.
        getActivity().unregisterReceiver(mTabChoosedReciever);
        super.onDestroyView();
    }
}
